package app.playtime;

import static app.playtime.Fixtures.GAME;
import static app.playtime.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;

import backend.BackendStandIn;

import io.adjoe.sdk.internal.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsageCollectorTest {

    @Test
    public void collectSendsThePartnerAppsPlaytimeAndStoresTheBackendsTotal() throws Exception {
        try (BackendStandIn backend = new BackendStandIn()) {
            SettingsStore config = SettingsStore.provider.get(context());
            config.putString("config_BackendUrl", backend.url());
            config.putLong("config_UsageCollectionSendInterval", 1000L);
            Fixtures.installOnDevice(GAME);
            PlaytimeDatabase.insertPartnerApp(context(), Fixtures.partnerApp(GAME, true, "u1"));
            shadowOf(context().getSystemService(UsageStatsManager.class))
                    .addEvent(GAME, System.currentTimeMillis() - 5000, UsageEvents.Event.MOVE_TO_FOREGROUND);

            UsageCollector collector = new UsageCollector();
            collector.collect(context());
            Thread.sleep(1500);
            collector.collect(context());
            Fixtures.awaitTasks();

            long usage = PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).getUsage();
            assertTrue("usage " + usage, usage >= 1500 && usage < 10000);
            assertNull(PlaytimeDatabase.getLatestActivityLog(context()));
        }
    }
}
