/*
 * Carries the status code of a failed backend response; BackendCallback.onError throws it.
 */
package app.playtime;

/**
 * An HTTP error status in a backend response
 */
public final class HttpStatusException extends RuntimeException {

    private final int statusCode;

    public HttpStatusException(int statusCode, String body) {
        // Example message: "HTTP 503: " followed by the response body.
        super("HTTP " + statusCode + ": " + body);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
