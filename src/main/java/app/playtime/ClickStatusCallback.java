/*
 * Applies a backend response's click data to the partner apps stored on the device, then persists
 * them and hands the same response on to an optional wrapped callback. The response's Apps object
 * is keyed by package name and names the apps the backend counts as clicked, while RejectedClicks
 * lists click UUIDs to undo. Every stored app is first marked unclicked, then apps named in Apps
 * are marked clicked with their ClickUUID, and finally any app whose UUID is rejected is reset.
 * The updated apps and the constructor's entries are written to PlaytimeDatabase before the
 * wrapped callback runs, so that callback sees the new state.
 */
package app.playtime;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.adjoe.sdk.internal.PartnerAppSync;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps another callback and updates the click state of the partner apps from the response
 */
public final class ClickStatusCallback extends BackendCallback {

    /**
     * Receives every JSON object response after this class has handled it; when null, the response
     * ends here.
     */
    @Nullable
    public final BackendCallback nextCallback;

    /**
     * Wrapping constructor
     *
     * @param context      The context
     * @param callback     The callback to wrap
     * @param applicationContext The context used to obtain a database instance
     * @param entries      The entries stored once the response is handled
     */
    public ClickStatusCallback(Context context, @Nullable BackendCallback callback, Context applicationContext,
                        Collection entries) {

        super(context);

        this.nextCallback = callback;
        this.applicationContext = applicationContext;
        this.syncWithDevice = true;
        this.pendingEntries = entries;

    }

    public final Context applicationContext;
    public final boolean syncWithDevice;
    public final Collection pendingEntries;

    @Override
    public final void onJsonObjectResponse(@NonNull JSONObject result) {
        Logger.debug("AppBackend", "JSONObject " + result);

        JSONObject apps = result.optJSONObject("Apps");
        JSONArray rejected = result.optJSONArray("RejectedClicks");

        HashSet<String> rejectedUUIDs = new HashSet<>();

        if (rejected != null) {
            for (int i = 0; i < rejected.length(); i++) {
                rejectedUUIDs.add(rejected.optString(i));
            }
        }

        // Without an Apps object nothing is changed or persisted, pendingEntries are not stored,
        // and the response is forwarded unchanged.
        if (apps == null) {
            if (nextCallback != null) {
                nextCallback.onJsonObjectResponse(result);
            }

            return;
        }
        
        Map<String, PartnerApp> partnerAppsByPackage = PlaytimeDatabase.getAllPartnerApps(applicationContext);

        // Resetting first makes any app missing from Apps end up unclicked; such apps keep their
        // previous click UUID, so the rejection pass below can still match it.
        for (PartnerApp partnerApp : partnerAppsByPackage.values()) {
            partnerApp.setClicked(false);
        }

        Iterator<String> it = apps.keys();

        while (it.hasNext()) {
            String packageName = it.next();

            PartnerApp app = partnerAppsByPackage.get(packageName);

            if (app == null) {
                continue;
            }

            app.setClicked(true);
            JSONObject clickInfo = apps.optJSONObject(packageName);
            if (clickInfo != null) {
                app.setClickUuid(clickInfo.optString("ClickUUID"));
            }

            partnerAppsByPackage.put(app.getPackageName(), app);
        }

        for (PartnerApp partnerApp : partnerAppsByPackage.values()) {
            if (partnerApp.getClickUuid() != null
                    && rejectedUUIDs.contains(partnerApp.getClickUuid())) {
                partnerApp.setClickUuid("");
                partnerApp.setClicked(false);
            }
        }

        PlaytimeDatabase.insertPartnerApps(applicationContext, partnerAppsByPackage.values());

        if (syncWithDevice) {
            PartnerAppSync.syncAll(applicationContext);
        }

        PlaytimeDatabase.insertAppList(applicationContext, pendingEntries);
        if (nextCallback != null) {
            nextCallback.onJsonObjectResponse(result);
        }
    }
}
