/*
 * Builds one partner app entry from JSON: a missing AppID or Coins makes the constructor throw
 * JSONException, while AppName defaults to an empty string.
 */
package app.playtime;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class PartnerAppInfo extends JsonModel {
    public String appId;
    public int coins;
    public String appName;

    public PartnerAppInfo(@NonNull JSONObject data) throws JSONException {
        this.appId = data.getString("AppID");
        this.coins = data.getInt("Coins");
        this.appName = data.optString("AppName", "");
    }
}
