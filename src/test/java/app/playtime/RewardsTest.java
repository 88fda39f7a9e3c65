/*
 * Robolectric tests of UsageTrackerBase.handleUsageResponse turning a backend usage figure for
 * GAME into rewards. Each test starts with GAME installed and clicked, holding the Fixtures levels
 * and one activity log entry. respond sets the stored usage, passes the answer on, waits for the
 * tasks it starts and checks that the activity log was cleared. Posted notifications are read back
 * as text, and settings flags switch on repeat and cash behaviour.
 */
package app.playtime;

import static app.playtime.Fixtures.GAME;
import static app.playtime.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import io.adjoe.sdk.internal.SettingsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private ShadowNotificationManager notifications;

    /** GAME installed with levels of 60, 120 and 300 s worth 10, 20 and 50, and an activity log entry. */
    @Before
    public void storeGame() {
        notifications = shadowOf(context().getSystemService(NotificationManager.class));
        Fixtures.installOnDevice(GAME);
        PlaytimeDatabase.insertPartnerApp(context(), Fixtures.partnerApp(GAME, true, "u1"));
        Fixtures.storeLevels(GAME);
        PlaytimeDatabase.insertActivityLogEntry(context(), new AppActivityLogEntry(GAME, 1000, 2000));
    }

    /** Handles a backend answer of newUsageMs for GAME, stored at storedUsageMs, with the tasks awaited. */
    private static void respond(long storedUsageMs, long newUsageMs, JSONObject notification) throws Exception {
        PartnerApp game = PlaytimeDatabase.getPartnerAppByPackage(context(), GAME);
        game.setUsage(storedUsageMs);
        PlaytimeDatabase.insertPartnerApp(context(), game);
        JSONObject response = new JSONObject().put("AppUsages", new JSONObject().put(GAME, newUsageMs));
        // putOpt leaves out the Notification key when notification is null.
        UsageTrackerBase.handleUsageResponse(context(), response.putOpt("Notification", notification));
        Fixtures.awaitTasks();
        assertNull(PlaytimeDatabase.getLatestActivityLog(context()));
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (Notification notification : notifications.getAllNotifications()) {
            texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
        return texts;
    }

    @Test
    public void reachingLevelsNotifiesTheirValueAndStoresTheUsage() throws Exception {
        // 30 s stored is below level 1 at 60 s, and 200 s passes level 2 at 180 s cumulative, so
        // levels 1 and 2 pay 10 + 20 = 30.
        respond(30_000, 200_000, null);

        assertEquals(1, texts().size());
        assertTrue(texts().get(0), texts().get(0).startsWith("You earned 30 rewards for playing Game " + GAME));
        PartnerApp game = PlaytimeDatabase.getPartnerAppByPackage(context(), GAME);
        assertEquals(200_000, game.getUsage());
        assertTrue(game.getLastRewardTime() > 0);
    }

    @Test
    public void repeatingTheHighestLevelPaysForEachWholeRepeat() throws Exception {
        SettingsStore.provider.get(context()).putBoolean("config_RepeatMaxLevel", true);
        // 500 s and 1,100 s are both at level 3: 600 s played hold two repeats of its 300 s, worth 50 each
        respond(500_000, 1_100_000, null);

        assertEquals(1, texts().size());
        assertTrue(texts().get(0), texts().get(0).startsWith("You earned 100 rewards"));
        // A payment made of repeats alone leaves lastRewardTime at 0.
        assertEquals(0, PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).getLastRewardTime());

        // From below the first level up to the highest one the three levels pay 80
        respond(30_000, 1_080_000, null);
        // The 600 s past the 480 s top add no repeats here; the sum is only 10 + 20 + 50.
        assertTrue(texts().get(0), texts().get(0).startsWith("You earned 80 rewards"));
        assertEquals(1_080_000, PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).getUsage());
    }

    @Test
    public void aCashCurrencyIsShownAsMoney() throws Exception {
        SettingsStore.provider.get(context()).putBoolean("config_IsCashCurrency", true);
        // The same reward of 30 is shown as $0.30 in the test locale.
        respond(30_000, 200_000, null);

        assertTrue(texts().get(0), texts().get(0).startsWith("You earned $0.30 rewards"));
    }

    @Test
    public void theRewardIsKeptWhenNotificationsAreOff() throws Exception {
        notifications.setNotificationsEnabled(false);
        respond(30_000, 200_000, null);

        assertTrue(notifications.getAllNotifications().isEmpty());
        // With notifications off, the reward is kept under rewards_ plus the package as a JSON
        // array string, with its amount stored as text.
        JSONArray kept = new JSONArray(SettingsStore.provider.get(context()).getValue("rewards_" + GAME, String.class, "[]"));
        assertEquals(1, kept.length());
        assertEquals("30", kept.getJSONObject(0).getString("Amount"));
        assertEquals("coins", kept.getJSONObject(0).getString("Currency"));
    }

    @Test
    public void theBackendsNotificationForThePackageIsPosted() throws Exception {
        // Only the backend's text is posted for the package, with no separate reward text.
        respond(30_000, 200_000, new JSONObject().put("PackageName", GAME).put("Text", "Well played"));

        assertEquals(List.of("Well played"), texts());
    }

    @Test
    public void anUnknownPackageOrABackendBehindTheStoredUsageChangesNothing() throws Exception {
        // A usage for a package that is not stored adds no partner app.
        UsageTrackerBase.handleUsageResponse(context(),
                new JSONObject().put("AppUsages", new JSONObject().put("com.example.unknown", 200_000)));
        assertEquals(1, PlaytimeDatabase.getAllPartnerApps(context()).size());

        // A backend usage of 30 s, below the stored 200 s, gives no reward and keeps the stored
        // usage.
        respond(200_000, 30_000, null);

        assertTrue(texts().isEmpty());
        assertEquals(200_000, PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).getUsage());
    }
}
