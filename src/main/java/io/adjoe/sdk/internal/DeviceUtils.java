/*
 * Small device queries for the library: the usage-stats permission, screen state, whether a
 * package is installed, money formatting by locale, notification state, and the time activity log
 * entries span after a reward.
 */
package io.adjoe.sdk.internal;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import app.playtime.AppActivityLogEntry;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.SortedSet;

public final class DeviceUtils {

    public static boolean hasUsagePermission(Context context) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // Only MODE_ALLOWED counts; a default or denied mode gives false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isInteractive(Context context) {
        return context.getSystemService(PowerManager.class).isInteractive();
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            // Flags 0 only asks whether the package manager knows the package;
            // NameNotFoundException means it does not.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The ms the entries span after lastRewardTime
     */
    public static long computeUsage(SortedSet<AppActivityLogEntry> entries, long lastRewardTime) {
        long usage = 0;
        for (AppActivityLogEntry entry : entries) {
            // Each entry counts from the later of its start and lastRewardTime. Entries 1000–2000
            // and 3000–4000 with lastRewardTime 1500 give 500 + 1000 = 1500, and an entry ending
            // before lastRewardTime adds 0.
            usage += Math.max(0, entry.getStopTime() - Math.max(entry.getStartTime(), lastRewardTime));
        }
        return usage;
    }

    public static String getCountry(Context context) {
        // Uses the region code of the first locale in the current configuration.
        return context.getResources().getConfiguration().getLocales().get(0).getCountry();
    }

    /**
     * The amount as money of the country, in the device's language
     */
    public static String formatCurrency(String country, double amount) {
        // Language en with country US formats 0.3 as $0.30.
        return NumberFormat.getCurrencyInstance(new Locale(Locale.getDefault().getLanguage(), country)).format(amount);
    }

    public static boolean canSendRewardNow(Context context) {
        // True exactly when notifications are enabled for this app.
        return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }
}
