package app.playtime;

/**
 * Checked exception that takes a message and a cause.
 */
public final class ServerErrorException extends Exception {

    public ServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
