/*
 * Runs the library end to end on a Robolectric device. The settings are pointed at a local
 * backend, a clicked partner game is stored with two reward levels, the game is installed and
 * given a foreground event, and UsageCollector.collect is called twice with a pause between. The
 * library's queued work runs on TaskRunner's single background thread, so the test drains that
 * queue before it reads the stored usage and the posted notifications. The settings, rows and
 * device state are all in place before the first collect call.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.playtime.InstalledAppsTask;
import app.playtime.PartnerApp;
import app.playtime.PlaytimeDatabase;
import app.playtime.RewardLevelEntry;
import app.playtime.UsageCollector;

import backend.BackendStandIn;

import core.TaskRunner;

import io.adjoe.sdk.internal.SettingsStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library at work on a device that Robolectric plays: a partner game is clicked, installed
 * and played, its playtime is sent to the backend stand-in and the user is told of the reward.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaytimeExample {

    private static final String GAME = "com.example.game";

    @Test
    public void playAGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // try-with-resources closes the backend when the test ends, even if a step throws.
        try (BackendStandIn backend = new BackendStandIn()) {
            // The caller's settings
            SettingsStore config = SettingsStore.provider.get(context);
            config.putString("config_BackendUrl", backend.url());
            // The sleep of 3500 ms below is longer than this 2000 ms interval, so more than one
            // interval passes between the two collect calls.
            config.putLong("config_UsageCollectionSendInterval", 2000L);

            // The user clicked the game's offer: it is stored with its click and reward levels
            PartnerApp game = new PartnerApp();
            game.setPackageName(GAME);
            game.setAppName("Example Game");
            game.setClicked(true);
            game.setClickUuid("click-1");
            PlaytimeDatabase.insertPartnerApp(context, game);
            // Two levels for the game: level 1 is 1 second worth 5 coins and level 2 is 2 seconds
            // worth 10 coins.
            PlaytimeDatabase.insertRewardLevels(context, Arrays.asList(level(1, 1, 5), level(2, 2, 10)));

            // The device: the game gets installed and comes to the front
            PackageInfo info = new PackageInfo();
            info.packageName = GAME;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = GAME;
            // Adds the package to Robolectric's shadow package manager, so the device reports the
            // game as installed.
            shadowOf(context.getPackageManager()).installPackage(info);
            new InstalledAppsTask().run(context);
            // The event is stamped 1 s in the past, which is inside the one-day window that
            // ForegroundApp.current scans.
            shadowOf(context.getSystemService(UsageStatsManager.class))
                    .addEvent(GAME, System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);

            // The host app collects usage now and then
            UsageCollector collector = new UsageCollector();
            collector.collect(context);
            Thread.sleep(3500);
            collector.collect(context);
            // TaskRunner has one thread and runs tasks in order, so get() on this empty task
            // returns only after every task queued before it has finished.
            TaskRunner.submitTask(() -> null).get();
            // A second empty task also covers tasks that the first round queued while it ran,
            // because those were queued behind the first empty task.
            TaskRunner.submitTask(() -> null).get();

            System.out.println("Stored usage of " + GAME + ": "
                    + PlaytimeDatabase.getPartnerAppByPackage(context, GAME).getUsage() + " ms");
            // The shadow lists every notification posted. RewardSender's setContentText stores its
            // text under EXTRA_TEXT, which is read here.
            for (Notification notification : shadowOf(context.getSystemService(NotificationManager.class))
                    .getAllNotifications()) {
                System.out.println("Notification: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    /**
     * Builds one reward level row for GAME, paid in "coins".
     */
    private static RewardLevelEntry level(int level, long seconds, long value) {
        RewardLevelEntry entry = new RewardLevelEntry();
        entry.setPackageName(GAME);
        entry.setLevel(level);
        entry.setSeconds(seconds);
        entry.setValue(value);
        entry.setCurrency("coins");
        return entry;
    }
}
