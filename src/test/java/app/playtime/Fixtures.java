/*
 * Shared test helpers. They provide the Robolectric application as context and register packages
 * with the shadow package manager so device checks find them. They also build PartnerApp and
 * reward level rows to store, and wait on TaskRunner.
 */
package app.playtime;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import core.TaskRunner;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Builds the device and stored data the tests start from. */
final class Fixtures {

    static final String GAME = "com.example.game";

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void installOnDevice(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Registering the PackageInfo makes getPackageInfo succeed for this name, which is the
        // check DeviceUtils.isInstalled makes.
        shadowOf(context().getPackageManager()).installPackage(info);
    }

    static PartnerApp partnerApp(String packageName, boolean installed, String clickUuid) {
        PartnerApp app = new PartnerApp();
        app.setPackageName(packageName);
        // Reward notification texts quote this name, so tests expect "Game " followed by the
        // package.
        app.setAppName("Game " + packageName);
        app.setInstalled(installed);
        app.setClickUuid(clickUuid);
        return app;
    }

    /** Levels 1, 2 and 3 of 60, 120 and 300 s, worth 10, 20 and 50. */
    static void storeLevels(String packageName) {
        List<RewardLevelEntry> levels = new ArrayList<>();
        // Each row is {seconds, value}, and level numbers run from 1 by position.
        long[][] rows = {{60, 10}, {120, 20}, {300, 50}};
        for (int i = 0; i < rows.length; i++) {
            RewardLevelEntry level = new RewardLevelEntry();
            level.setPackageName(packageName);
            level.setLevel(i + 1);
            level.setSeconds(rows[i][0]);
            level.setValue(rows[i][1]);
            level.setCurrency("coins");
            levels.add(level);
        }
        PlaytimeDatabase.insertRewardLevels(context(), levels);
    }

    /** Waits for the tasks submitted to TaskRunner so far, and for those they submit. */
    static void awaitTasks() throws Exception {
        // The second no-op is submitted only after the first finishes. If tasks run in submission
        // order, anything earlier tasks queued by then runs before it.
        TaskRunner.submitTask(() -> null).get();
        TaskRunner.submitTask(() -> null).get();
    }
}
