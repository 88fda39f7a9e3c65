package app.playtime;

/**
 * Checked exception that takes a message, with or without a cause.
 */
public final class ResponseFormatException extends Exception {

    public ResponseFormatException(String message) {
        super(message);
    }

    public ResponseFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
