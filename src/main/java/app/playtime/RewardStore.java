/*
 * Appends each reward the user could not be told of to a JSON array. The array is kept as text in
 * the settings under "rewards_" plus the package name, so each package has its own list.
 */
package app.playtime;

import android.content.Context;

import io.adjoe.sdk.internal.SettingsStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the rewards the user could not be told of, per package, in the library's settings
 */
public final class RewardStore {

    public static void store(Context context, String packageName, RewardUpdate rewardUpdate) {
        SettingsStore config = SettingsStore.provider.get(context);
        String key = "rewards_" + packageName;
        try {
            // "[]" is the default, so a package with nothing stored starts an empty list.
            JSONArray rewards = new JSONArray(config.getValue(key, String.class, "[]"));
            rewards.put(new JSONObject()
                    .put("AppName", rewardUpdate.getAppName())
                    .put("Amount", rewardUpdate.getAmount())
                    .put("Currency", rewardUpdate.getCurrency()));
            config.putString(key, rewards.toString());
        } catch (JSONException e) {
            Logger.error("Playtime", "Could not keep the reward for " + packageName, e);
        }
    }
}
