/*
 * Robolectric tests of PlaytimeDatabase reads and writes through the content provider. They cover
 * every query after each table is stored, the bounds of the reward level lookups, and the partner
 * app filters. They also check that rewriting a row keeps the columns its object leaves out, and
 * that an activity log entry with the same package and start replaces the stored one. Reward
 * levels come from Fixtures.storeLevels, and campaign_type is written straight through the
 * provider.
 */
package app.playtime;

import static app.playtime.Fixtures.GAME;
import static app.playtime.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import io.adjoe.sdk.internal.DatabaseContentProvider;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaytimeDatabaseTest {

    private static final String ADVANCE = "com.example.advance";
    private static final String OFFERWALL = "com.example.offerwall";

    /** GAME clicked and not installed, ADVANCE installed with campaign_type 'advance', OFFERWALL installed. */
    private static void storePartnerApps() {
        PartnerApp advance = Fixtures.partnerApp(ADVANCE, true, "u2");
        PartnerApp offerwall = Fixtures.partnerApp(OFFERWALL, true, "");
        offerwall.setOfferwall(true);
        PlaytimeDatabase.insertPartnerApps(context(), Arrays.asList(Fixtures.partnerApp(GAME, false, "u1"), advance, offerwall));
        // campaign_type is set with a raw provider update, which changes only that column and
        // leaves the rest as insertPartnerApps wrote them.
        ContentValues campaign = new ContentValues();
        campaign.put("campaign_type", "advance");
        context().getContentResolver().update(DatabaseContentProvider.a(context(), "PartnerApp"), campaign,
                "package_name = ?", new String[]{ADVANCE});
    }

    private static AppInfo appInfo(String packageName, int flags) {
        AppInfo info = new AppInfo();
        info.setPackageName(packageName);
        info.setFlags(flags);
        info.setInstalledAt(1000);
        return info;
    }

    @Test
    public void storesAndReadsBackThroughEveryQuery() {
        storePartnerApps();
        Fixtures.storeLevels(GAME);
        // Only com.example.b has nonzero flags, so it alone is in the flagged list.
        PlaytimeDatabase.insertAppList(context(), Arrays.asList(appInfo("com.example.a", 0), appInfo("com.example.b", 10)));
        PlaytimeDatabase.insertPartnerAppIcons(context(), Collections.singletonMap(GAME, new byte[]{1, 2, 3}));
        // A null list stores nothing
        PlaytimeDatabase.insertPartnerAppIcons(context(), null);
        PlaytimeDatabase.insertRewardLevels(context(), null);
        // The sending entry is later left out of the unsent logs, and the entry with a null
        // package starts at 0.
        AppActivityLogEntry sent = new AppActivityLogEntry(GAME, 1000, 2000);
        sent.setSending(true);
        PlaytimeDatabase.insertActivityLogEntry(context(), sent);
        PlaytimeDatabase.insertActivityLogEntry(context(), new AppActivityLogEntry(GAME, 3000, 4000));
        PlaytimeDatabase.insertActivityLogEntry(context(), new AppActivityLogEntry(null, 0, 3000));

        assertEquals(3, PlaytimeDatabase.getAllPartnerApps(context()).size());
        assertEquals("Game " + GAME, PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).getAppName());
        // 200 s lies between the cumulative 180 and 480, so level 2 is the one reached.
        assertEquals(2, PlaytimeDatabase.getRewardLevelForSeconds(context(), GAME, 200).getLevel());
        // Levels 2 and 3 pay 20 + 50 = 70; level 1 is outside the range.
        assertEquals(70, PlaytimeDatabase.getRewardValueBetweenLevels(context(), GAME, 1, 3));
        // 60 + 120 = 180.
        assertEquals(180, PlaytimeDatabase.getSumSecondsUpToLevel(context(), GAME, 2));
        assertEquals(3, PlaytimeDatabase.getHighestRewardLevel(context(), GAME).getLevel());
        // Only ADVANCE is both installed and of campaign type advance. OFFERWALL is installed but
        // not advance, and GAME is not installed.
        assertEquals(Collections.singleton(ADVANCE), PlaytimeDatabase.getActivePartnerApps(context()).keySet());
        // ADVANCE and OFFERWALL are the installed ones.
        assertEquals(2, PlaytimeDatabase.getInstalledPartnerApps(context()).size());
        assertEquals(ADVANCE, PlaytimeDatabase.getUnrewardedPartnerApp(context(), ADVANCE).getPackageName());
        assertEquals(2, PlaytimeDatabase.getAllAppList(context()).size());
        assertEquals(Collections.singleton("com.example.b"), PlaytimeDatabase.getFlaggedAppList(context()).keySet());
        try (Cursor icons = context().getContentResolver().query(DatabaseContentProvider.a(context(), "PartnerAppIcon"),
                new String[]{"image_data"}, "package_name = ?", new String[]{GAME}, null)) {
            icons.moveToFirst();
            assertEquals(3, icons.getBlob(0).length);
        }
        // The GAME entry starting at 3000 is the latest; the null-package entry starts at 0.
        assertEquals(3000, PlaytimeDatabase.getLatestActivityLog(context()).getStartTime());
        TreeSet<AppActivityLogEntry> unsent = (TreeSet<AppActivityLogEntry>) PlaytimeDatabase.getUnsentActivityLogs(context(), GAME);
        // Only 3000–4000 is unsent for GAME, because 1000–2000 is marked sending.
        assertEquals(1, unsent.size());
        assertEquals(4000, unsent.first().getStopTime());

        PlaytimeDatabase.clearActivityLog(context());
        assertNull(PlaytimeDatabase.getLatestActivityLog(context()));
    }

    @Test
    public void levelLookupsKeepTheirBounds() {
        Fixtures.storeLevels(GAME);
        // Cumulative seconds are 60, 180 and 480
        assertNull(PlaytimeDatabase.getRewardLevelForSeconds(context(), GAME, 59));
        assertEquals(1, PlaytimeDatabase.getRewardLevelForSeconds(context(), GAME, 60).getLevel());
        // Any time past the top level stays at level 3, and a package with no levels gives null.
        assertEquals(3, PlaytimeDatabase.getRewardLevelForSeconds(context(), GAME, 100000).getLevel());
        assertNull(PlaytimeDatabase.getRewardLevelForSeconds(context(), "com.example.other", 100000));
        // The range is open below and closed above
        assertEquals(10, PlaytimeDatabase.getRewardValueBetweenLevels(context(), GAME, 0, 1));

        // Removes level 3 and keeps levels 1 and 2.
        PlaytimeDatabase.deleteRewardLevelsAbove(context(), GAME, 2);
        assertEquals(2, PlaytimeDatabase.getHighestRewardLevel(context(), GAME).getLevel());
    }

    @Test
    public void partnerAppFiltersAndRewritesKeepStoredColumns() {
        storePartnerApps();
        // An empty click uuid and an installed app are not pending
        assertEquals(GAME, PlaytimeDatabase.getPendingClickedPartnerApps(context()).iterator().next().getPackageName());
        assertEquals(1, PlaytimeDatabase.getPendingClickedPartnerApps(context()).size());

        // ADVANCE is read back, given usage 5000 and rewritten. It is still active afterwards,
        // which shows its stored campaign_type survived the rewrite.
        PartnerApp advance = PlaytimeDatabase.getPartnerAppByPackage(context(), ADVANCE);
        advance.setUsage(5000);
        PlaytimeDatabase.insertPartnerApp(context(), advance);
        Map<String, PartnerApp> active = PlaytimeDatabase.getActivePartnerApps(context());
        assertEquals(5000, active.get(ADVANCE).getUsage());

        // Marking installed hides the engagement notification of the listed apps only
        PlaytimeDatabase.markPartnerAppsInstalled(context(), Collections.singleton(GAME));
        assertEquals(true, PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).isHideEngagementNotif());
        assertEquals(false, PlaytimeDatabase.getPartnerAppByPackage(context(), ADVANCE).isHideEngagementNotif());
    }

    @Test
    public void anEntryStoredAgainWithALaterStopReplacesTheStoredOne() {
        PlaytimeDatabase.insertActivityLogEntry(context(), new AppActivityLogEntry(null, 0, 500));
        // The next entry has the same package and start, so the provider's upsert raises this
        // row's stop from 1000 to 9000 instead of adding a row.
        PlaytimeDatabase.insertActivityLogEntry(context(), new AppActivityLogEntry(GAME, 1000, 1000));
        PlaytimeDatabase.insertActivityLogEntry(context(), new AppActivityLogEntry(GAME, 1000, 9000));

        AppActivityLogEntry latest = PlaytimeDatabase.getLatestActivityLog(context());
        assertEquals(9000, latest.getStopTime());
        // One GAME row remains after the replacement.
        assertEquals(1, PlaytimeDatabase.getUnsentActivityLogs(context(), GAME).size());
    }
}
