/*
 * Reads the backend's text for one package's notification. Each field is null when its key is
 * missing.
 */
package app.playtime;

import org.json.JSONObject;

/**
 * The backend's "Notification" for one package: the text to show the user
 */
public final class PlaytimeNotification {

    public final String packageName;
    public final String text;

    public PlaytimeNotification(JSONObject json) {
        this.packageName = json.optString("PackageName", null);
        this.text = json.optString("Text", null);
    }
}
