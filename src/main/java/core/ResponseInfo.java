/*
 * Holds one backend exchange. When no response arrives, BackendClient sets failure and leaves
 * statusCode 0 and body null.
 */
package core;

/**
 * A backend response: the HTTP status and body, or the transport failure
 */
public final class ResponseInfo {

    public final int statusCode;
    public final String body;
    public final Exception failure;

    public ResponseInfo(int statusCode, String body, Exception failure) {
        this.statusCode = statusCode;
        this.body = body;
        this.failure = failure;
    }
}
