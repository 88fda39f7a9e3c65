/*
 * Checks stored partner apps against the package manager and writes back only those whose
 * installed flag had to be cleared.
 */
package io.adjoe.sdk.internal;

import android.content.Context;

import app.playtime.PartnerApp;
import app.playtime.PlaytimeDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings the stored partner apps in line with the device
 */
public final class PartnerAppSync {

    /**
     * Marks an app not installed when its package has left the device
     *
     * @return true if the app changed
     */
    public static boolean sync(Context context, PartnerApp partnerApp) {
        // Only an app stored as installed is checked, and the only change made is to not
        // installed; an app is never marked installed here.
        if (partnerApp.isInstalled() && !DeviceUtils.isInstalled(context, partnerApp.getPackageName())) {
            partnerApp.setInstalled(false);
            return true;
        }
        return false;
    }

    public static void syncAll(Context context) {
        List<PartnerApp> changed = new ArrayList<>();
        for (PartnerApp partnerApp : PlaytimeDatabase.getAllPartnerApps(context).values()) {
            if (sync(context, partnerApp)) {
                changed.add(partnerApp);
            }
        }
        // Only changed apps are rewritten; an empty list is passed when none changed.
        PlaytimeDatabase.insertPartnerApps(context, changed);
    }
}
