/*
 * Thin static wrappers that pass the library's log calls to android.util.Log at the matching
 * level, with the caller's tag.
 */
package app.playtime;

import android.util.Log;

/**
 * The library's log calls, written to android.util.Log under the tag given
 */
public final class Logger {

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, Throwable throwable) {
        // The message is the throwable's toString, or "null" when no throwable is given.
        Log.e(tag, String.valueOf(throwable), throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logThrowable(String tag, Throwable throwable) {
        error(tag, throwable);
    }
}
