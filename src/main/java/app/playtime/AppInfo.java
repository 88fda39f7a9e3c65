/*
 * Holds one installed app's package, install time, flags and summed seconds, and writes them to a
 * Bundle under snake_case keys. Only toBundle reads the fields. Unset fields go into the bundle as
 * null or 0.
 */
package app.playtime;

import android.os.Bundle;

/**
 * A row of the AppList table
 */
public final class AppInfo {

    private String packageName;
    private long installedAt;
    private int flags;
    private long secondsSum;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setInstalledAt(long installedAt) {
        this.installedAt = installedAt;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setSecondsSum(long secondsSum) {
        this.secondsSum = secondsSum;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("package_name", packageName);
        bundle.putLong("installed_at", installedAt);
        bundle.putInt("flags", flags);
        bundle.putLong("seconds_sum", secondsSum);
        return bundle;
    }
}
