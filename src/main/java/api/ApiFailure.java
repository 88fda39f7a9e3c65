/*
 * Holds the Throwable that ended a request, for ResultListener.onFailure.
 */
package api;

/**
 * What a ResultListener gets when a request fails
 */
public final class ApiFailure {

    public final Throwable cause;

    public ApiFailure(Throwable cause) {
        this.cause = cause;
    }
}
