/*
 * Builds one log line from fluent calls and writes it with send. The extras keep the order they
 * were added in, and markSevere switches the output from a warning to an error. Nothing is written
 * until send is called.
 */
package app.playtime;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects an event's message, extras and throwable, then writes it as one log line
 */
public final class LogEventBuilder {

    private final String event;
    /**
     * LinkedHashMap keeps insertion order. Putting a key again replaces its value but keeps its
     * first position.
     */
    private final Map<String, Object> extras = new LinkedHashMap<>();
    private String message;
    private Throwable throwable;
    private boolean severe;

    /**
     * @param event   The event's name, also the log tag
     * @param context Unused; every caller passes null
     */
    public LogEventBuilder(String event, Object context) {
        this.event = event;
    }

    public LogEventBuilder withMessage(String message) {
        this.message = message;
        return this;
    }

    public LogEventBuilder withString(String key, String value) {
        extras.put(key, value);
        return this;
    }

    public LogEventBuilder withLong(String key, long value) {
        extras.put(key, value);
        return this;
    }

    public LogEventBuilder withInt(String key, int value) {
        extras.put(key, value);
        return this;
    }

    public LogEventBuilder withThrowable(Throwable throwable) {
        this.throwable = throwable;
        return this;
    }

    public LogEventBuilder markSevere() {
        this.severe = true;
        return this;
    }

    public void send() {
        // The extras are added as the map's text. Example: message "Upload failed" with batch=7
        // and count=3 gives "Upload failed {batch=7, count=3}".
        String line = extras.isEmpty() ? message : message + " " + extras;
        // Severe events go to Logger.error; all others go to Logger.warn. The throwable goes with
        // either one.
        if (severe) {
            Logger.error(event, line, throwable);
        } else {
            Logger.warn(event, line, throwable);
        }
    }
}
