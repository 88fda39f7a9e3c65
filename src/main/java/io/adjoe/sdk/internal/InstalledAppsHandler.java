/*
 * Moves clicked partner apps that are now on the device to installed and stamps each with the
 * current time. They are written back in one batch, and then the same packages are marked
 * installed.
 */
package io.adjoe.sdk.internal;

import android.content.Context;

import app.playtime.PartnerApp;
import app.playtime.PlaytimeDatabase;

import java.util.ArrayList;
import java.util.List;

public final class InstalledAppsHandler {

    /**
     * Marks the clicked partner apps whose package is now on the device installed
     */
    public static void handle(Context context) {
        List<PartnerApp> installed = new ArrayList<>();
        List<String> packageNames = new ArrayList<>();
        for (PartnerApp partnerApp : PlaytimeDatabase.getPendingClickedPartnerApps(context)) {
            if (DeviceUtils.isInstalled(context, partnerApp.getPackageName())) {
                partnerApp.setInstalled(true);
                partnerApp.setInstalledAt(System.currentTimeMillis());
                installed.add(partnerApp);
                packageNames.add(partnerApp.getPackageName());
            }
        }
        // Both writes run even when no app was found, with empty lists.
        PlaytimeDatabase.insertPartnerApps(context, installed);
        PlaytimeDatabase.markPartnerAppsInstalled(context, packageNames);
    }
}
