package app.playtime;

import static app.playtime.Fixtures.GAME;
import static app.playtime.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import backend.BackendStandIn;

import core.ResponseInfo;

import io.adjoe.sdk.internal.DeviceUtils;
import io.adjoe.sdk.internal.SettingsStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UsageCollectorTest {

    /**
     * Every test reads and writes configuration and the lock timestamp through this same store for
     * the test context.
     */
    private static SettingsStore config() {
        return SettingsStore.provider.get(context());
    }

    /** The game installed and stored as an installed partner app, in front since 5 s ago. */
    private static void playGame() {
        Fixtures.installOnDevice(GAME);
        PlaytimeDatabase.insertPartnerApp(context(), Fixtures.partnerApp(GAME, true, "u1"));
        // A foreground event with no later background event leaves the game in front, so the
        // collector sees an open session.
        shadowOf(context().getSystemService(UsageStatsManager.class))
                .addEvent(GAME, System.currentTimeMillis() - 5000, UsageEvents.Event.MOVE_TO_FOREGROUND);
    }

    @Test
    public void collectSendsThePartnerAppsPlaytimeAndStoresTheBackendsTotal() throws Exception {
        try (BackendStandIn backend = new BackendStandIn()) {
            config().putString("config_BackendUrl", backend.url());
            config().putLong("config_UsageCollectionSendInterval", 1000L);
            playGame();

            UsageCollector collector = new UsageCollector();
            collector.collect(context());
            // The sleep is longer than the 1000 ms send interval, so the second collect is due to
            // send.
            Thread.sleep(1500);
            collector.collect(context());
            // This waits for the background send and the stored reply, so the usage is read only
            // after the backend total is written.
            Fixtures.awaitTasks();

            long usage = PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).getUsage();
            // The lower bound is the sleep. The upper bound leaves room for slow runs while still
            // catching totals that were added twice.
            assertTrue("usage " + usage, usage >= 1500 && usage < 10000);
            assertNull(PlaytimeDatabase.getLatestActivityLog(context()));
        }
    }

    @Test
    public void collectNeedsUsageAccessAndTheLockAndSurvivesABackendThatIsDown() throws Exception {
        playGame();
        UsageCollector collector = new UsageCollector();
        AppOpsManager appOps = context().getSystemService(AppOpsManager.class);
        // MODE_IGNORED withholds usage access, so collect must record nothing.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context().getPackageName(), AppOpsManager.MODE_IGNORED);
        collector.collect(context());
        assertNull(PlaytimeDatabase.getLatestActivityLog(context()));

        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(),
                context().getPackageName(), AppOpsManager.MODE_ALLOWED);
        // While this lock is held, collect must skip its work. It is released afterwards so the
        // next collect can take it.
        UsageSemaphore.Lock held = UsageSemaphore.Provider.acquire(config());
        collector.collect(context());
        assertNull(PlaytimeDatabase.getLatestActivityLog(context()));
        held.release(config());

        // No backend at the address: the send fails, is reported, and collect returns the lock
        BackendStandIn stopped = new BackendStandIn();
        // Closing the server frees its port, so requests to this address fail to connect.
        stopped.close();
        config().putString("config_BackendUrl", stopped.url());
        // With a 1 ms interval, the 20 ms sleep makes sure the second collect tries to send.
        config().putLong("config_UsageCollectionSendInterval", 1L);
        collector.collect(context());
        Thread.sleep(20);
        collector.collect(context());
        // Usage stays 0 because the failed send brings back no total.
        assertEquals(0, PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).getUsage());
        assertFalse(ShadowLog.getLogsForTag("usage-collection").isEmpty());
        // A fresh acquire that is not held elsewhere shows that collect released the lock after
        // the failure.
        assertFalse(UsageSemaphore.Provider.acquire(config()).isHeldElsewhere());
    }

    @Test
    public void theLockIsHeldUntilReleasedOrExpired() {
        UsageSemaphore.Lock first = UsageSemaphore.Provider.acquire(config());
        UsageSemaphore.Lock second = UsageSemaphore.Provider.acquire(config());
        assertTrue(second.isHeldElsewhere());
        second.release(config());
        // Releasing the second handle, which never owned the lock, must leave the first one's hold
        // in place.
        assertTrue(UsageSemaphore.Provider.acquire(config()).isHeldElsewhere());
        first.release(config());
        assertFalse(UsageSemaphore.Provider.acquire(config()).isHeldElsewhere());
        // A lock left by a process that died expires
        config().putLong(UsageSemaphore.KEY, System.currentTimeMillis() - UsageSemaphore.EXPIRY_MS);
        assertFalse(UsageSemaphore.Provider.acquire(config()).isHeldElsewhere());
    }

    /** Whether GAME's playtime is sent after playing durationMs on top of storedUsageMs. */
    private static boolean sends(long storedUsageMs, long durationMs) {
        PartnerApp game = PlaytimeDatabase.getPartnerAppByPackage(context(), GAME);
        game.setUsage(storedUsageMs);
        PlaytimeDatabase.insertPartnerApp(context(), game);
        // Clearing the log keeps earlier calls from changing this decision.
        PlaytimeDatabase.clearActivityLog(context());
        AppActivityLogEntry last = new AppActivityLogEntry(GAME, 1000, 1000);
        last.setPartnerApp(true);
        // The current entry starts durationMs after the last entry ends, so the gap equals the
        // playtime being judged. For example, 1000 + 300000 gives 300 s.
        AppActivityLogEntry current = new AppActivityLogEntry("com.example.other", 1000 + durationMs, 1000 + durationMs);
        SortedSet<AppActivityLogEntry> usage = UsageCollector.compareActivityEntries(context(), last, current);
        return usage != null;
    }

    @Test
    public void theSendDecisionFollowsTheIntervalLevelRiseAndRepeatOfTheHighestLevel() {
        playGame();
        // With no levels stored, the threshold is the interval itself: exactly 300 s sends, and 1
        // ms less does not.
        assertTrue(sends(0, 300_000));
        assertFalse(sends(0, 299_999));

        Fixtures.storeLevels(GAME);
        // Going from 50 s to 60 s crosses a stored level boundary, while going from 70 s to 80 s
        // does not.
        assertTrue(sends(50_000, 10_000));
        assertFalse(sends(70_000, 10_000));

        // 500 s is at the highest level (3 from 480 s), whose own seconds are 300
        assertFalse(sends(500_000, 300_000 - 1000));
        config().putBoolean("config_RepeatMaxLevel", true);
        // With repeat enabled, the highest level sends again only after a full 300 s of its own.
        assertFalse(sends(500_000, 300_000 - 1000));
        assertTrue(sends(500_000, 300_000));
    }

    @Test
    public void filterKeepsValidInstalledPartnerEntriesAndMergesThoseThatTouch() {
        Fixtures.installOnDevice(GAME);
        PlaytimeDatabase.insertPartnerApps(context(), Arrays.asList(Fixtures.partnerApp(GAME, true, "u1"),
                Fixtures.partnerApp("com.example.gone", true, "u2")));
        TreeSet<AppActivityLogEntry> usage = new TreeSet<>(Arrays.asList(
                new AppActivityLogEntry(GAME, 1000, 2000),
                new AppActivityLogEntry(GAME, 2000, 3000),
                new AppActivityLogEntry(GAME, 2500, 2800),
                new AppActivityLogEntry(GAME, 4000, 4000),
                new AppActivityLogEntry("com.example.gone", 4500, 4800),
                new AppActivityLogEntry("com.example.unknown", 4600, 4900),
                new AppActivityLogEntry(GAME, 5000, 6000)));

        // From the seven entries, 1000-2000 and 2000-3000 touch and merge to 1000-3000, which also
        // covers 2500-2800. The zero-length 4000-4000, the uninstalled gone app and the unknown
        // package are dropped. 5000-6000 does not touch 3000 and stays separate.
        UsageTrackerBase.filterUsageEntries(context(), usage);

        List<String> kept = new ArrayList<>();
        for (AppActivityLogEntry entry : usage) {
            kept.add(entry.getPackageName() + " " + entry.getStartTime() + "-" + entry.getStopTime());
        }
        assertEquals(Arrays.asList(GAME + " 1000-3000", GAME + " 5000-6000"), kept);
    }

    @Test
    public void usageCountsOnlyTheTimeAfterTheLastReward() {
        TreeSet<AppActivityLogEntry> usage = new TreeSet<>(Arrays.asList(
                new AppActivityLogEntry(GAME, 1000, 2000), new AppActivityLogEntry(GAME, 3000, 5000)));
        // Both entries count, 1000 + 2000 = 3000. After a reward at 4000 only 4000-5000 counts,
        // which is 1000. After 9000 nothing is left.
        assertEquals(3000, DeviceUtils.computeUsage(usage, 0));
        assertEquals(1000, DeviceUtils.computeUsage(usage, 4000));
        assertEquals(0, DeviceUtils.computeUsage(usage, 9000));
    }

    @Test
    public void onErrorThrowsTheHttpStatusOrTheTransportFailure() {
        // This anonymous subclass has no overrides, so the calls below reach the base onResponse.
        BackendCallback callback = new BackendCallback(context()) {
        };
        HttpStatusException httpError = assertThrows(HttpStatusException.class,
                () -> callback.onResponse(new ResponseInfo(503, "busy", null)));
        assertEquals(503, httpError.getStatusCode());
        IOException failure = new IOException("refused");
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> callback.onResponse(new ResponseInfo(0, null, failure)));
        assertNotNull(thrown.getCause());
        assertEquals(failure, thrown.getCause());
    }
}
