/*
 * Reads and writes typed settings in the private preferences file playtime_settings. Each
 * Provider.get call wraps that file in a new store, and callers reach the provider through the
 * public static field.
 */
package io.adjoe.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's settings, kept in this app's SharedPreferences
 */
public final class SettingsStore {

    public static Provider provider = new Provider();

    private final SharedPreferences preferences;

    SettingsStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * The value stored under key when it is of the class given, else the default
     */
    public <T> T getValue(String key, Class<T> type, T defaultValue) {
        Object value = preferences.getAll().get(key);
        // A value stored under another type gives the default, not a cast error; for example, a
        // long read with Integer.class returns defaultValue.
        return type.isInstance(value) ? type.cast(value) : defaultValue;
    }

    public void putLong(String key, long value) {
        // apply writes to disk in the background, but readers of the same preferences see the new
        // value at once.
        preferences.edit().putLong(key, value).apply();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static class Provider {

        public SettingsStore get(Context context) {
            return new SettingsStore(context.getSharedPreferences("playtime_settings", Context.MODE_PRIVATE));
        }
    }
}
