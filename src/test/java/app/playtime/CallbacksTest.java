/*
 * Robolectric tests of how backend responses are handled. ClickStatusCallback stores clicks and
 * the app list, InstalledAppsTask marks clicked apps installed, ResponseCallback sorts responses
 * into successes and failures, and PartnerAppInfo parses its fields. Recorder serves as both the
 * next callback and the result listener and keeps everything it receives so tests can count it.
 * Stored state is read back through PlaytimeDatabase or, for a raw column, straight through
 * DatabaseContentProvider.
 */
package app.playtime;

import static app.playtime.Fixtures.GAME;
import static app.playtime.Fixtures.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import api.ApiFailure;
import api.ParsedResponse;
import api.ResultListener;

import core.ResponseInfo;

import io.adjoe.sdk.internal.DatabaseContentProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {

    private static final String B = "com.example.b";
    private static final String C = "com.example.c";

    /** Keeps what reaches it, for the callbacks to hand responses on to. */
    private static final class Recorder extends BackendCallback implements ResultListener {
        /**
         * JSON results, parsed responses and failure causes all go into this one list, in arrival
         * order.
         */
        final List<Object> received = new ArrayList<>();

        Recorder() {
            super(context());
        }

        @Override
        public void onJsonObjectResponse(JSONObject result) {
            received.add(result);
        }

        @Override
        public void onSuccess(ParsedResponse response) {
            received.add(response);
        }

        @Override
        public void onFailure(ApiFailure failure) {
            received.add(failure.cause);
        }
    }

    private static long installClicked(String packageName) {
        // Reads the raw install_clicked column through the provider. The package must be stored,
        // or moveToFirst finds no row and getLong throws.
        try (Cursor cursor = context().getContentResolver().query(DatabaseContentProvider.a(context(), "PartnerApp"),
                new String[]{"install_clicked"}, "package_name = ?", new String[]{packageName}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private static AppInfo appInfo(String packageName) {
        AppInfo info = new AppInfo();
        info.setPackageName(packageName);
        return info;
    }

    @Test
    public void clickStatusStoresClicksUndoesRejectedOnesAndSyncsWithTheDevice() throws Exception {
        // GAME is on the device and B is not. C is stored as installed with an old click but is
        // absent from the device.
        Fixtures.installOnDevice(GAME);
        PlaytimeDatabase.insertPartnerApps(context(), Arrays.asList(Fixtures.partnerApp(GAME, false, null),
                Fixtures.partnerApp(B, false, null), Fixtures.partnerApp(C, true, "old")));
        Recorder next = new Recorder();
        // The backend confirms click u1 for GAME and u2 for B, then rejects u2.
        JSONObject response = new JSONObject("{\"Apps\": {\"" + GAME + "\": {\"ClickUUID\": \"u1\"}, \""
                + B + "\": {\"ClickUUID\": \"u2\"}}, \"RejectedClicks\": [\"u2\"]}");

        new ClickStatusCallback(context(), next, context(), Arrays.asList(appInfo("com.example.x"), appInfo("com.example.y")))
                .onResponse(new ResponseInfo(200, response.toString(), null));

        // GAME's click is kept with a nonzero install_clicked. B's rejected click is undone,
        // leaving install_clicked 0 and an empty click uuid. C is stored as not installed because
        // it left the device. Both AppInfo entries reach the app list, and the response goes on to
        // next exactly once.
        assertTrue(installClicked(GAME) > 0);
        assertEquals("u1", PlaytimeDatabase.getPartnerAppByPackage(context(), GAME).getClickUuid());
        assertEquals(0, installClicked(B));
        assertEquals("", PlaytimeDatabase.getPartnerAppByPackage(context(), B).getClickUuid());
        assertEquals(0, installClicked(C));
        assertFalse(PlaytimeDatabase.getPartnerAppByPackage(context(), C).isInstalled());
        assertEquals(2, PlaytimeDatabase.getAllAppList(context()).size());
        assertEquals(1, next.received.size());
    }

    @Test
    public void clickStatusWithoutAppsChangesNothingAndStillPassesTheResponseOn() throws Exception {
        PlaytimeDatabase.insertPartnerApp(context(), Fixtures.partnerApp(C, true, "old"));
        Recorder next = new Recorder();

        new ClickStatusCallback(context(), next, context(), Arrays.asList(appInfo("com.example.x")))
                .onJsonObjectResponse(new JSONObject("{\"RejectedClicks\": [\"old\"]}"));
        // A null next callback and a null app list must not throw.
        new ClickStatusCallback(context(), null, context(), null).onJsonObjectResponse(new JSONObject("{\"Apps\": {}}"));

        assertEquals(1, next.received.size());
        assertEquals("old", PlaytimeDatabase.getPartnerAppByPackage(context(), C).getClickUuid());
        // The first callback's app list was not stored, because its response had no Apps.
        assertTrue(PlaytimeDatabase.getAllAppList(context()).isEmpty());
    }

    @Test
    public void installedAppsTaskMarksOnlyClickedAppsNowOnTheDevice() {
        Fixtures.installOnDevice(GAME);
        Fixtures.installOnDevice(C);
        // GAME is clicked and on the device, and B is clicked but absent. C is on the device but
        // has no click, so it is not pending.
        PlaytimeDatabase.insertPartnerApps(context(), Arrays.asList(Fixtures.partnerApp(GAME, false, "u1"),
                Fixtures.partnerApp(B, false, "u2"), Fixtures.partnerApp(C, false, null)));

        assertNull(new InstalledAppsTask().run(context()));

        PartnerApp game = PlaytimeDatabase.getPartnerAppByPackage(context(), GAME);
        assertTrue(game.isInstalled());
        // Becoming installed through the task also sets hide_engagement_notif, and only for GAME.
        assertTrue(game.isHideEngagementNotif());
        assertFalse(PlaytimeDatabase.getPartnerAppByPackage(context(), B).isInstalled());
        assertFalse(PlaytimeDatabase.getPartnerAppByPackage(context(), C).isInstalled());
        assertFalse(PlaytimeDatabase.getPartnerAppByPackage(context(), C).isHideEngagementNotif());
    }

    @Test
    public void listenerGetsObjectsAsSuccessAndOtherResponsesAsFailures() {
        Recorder listener = new Recorder();
        ResponseCallback callback = new ResponseCallback(context(), listener);

        // A JSON object is a success, while plain text and an array are format errors. HTTP 503 is
        // a server error. A response carrying an exception throws instead of reaching the
        // listener, so four entries arrive.
        callback.onResponse(new ResponseInfo(200, "{\"Coins\": 5}", null));
        callback.onResponse(new ResponseInfo(200, "accepted", null));
        callback.onResponse(new ResponseInfo(200, "[1, 2]", null));
        callback.onResponse(new ResponseInfo(503, "busy", null));
        assertThrows(RuntimeException.class, () -> callback.onResponse(new ResponseInfo(0, null, new IOException("refused"))));

        assertEquals(5, ((ParsedResponse) listener.received.get(0)).json.optInt("Coins"));
        assertTrue(listener.received.get(1) instanceof ResponseFormatException);
        assertTrue(listener.received.get(2) instanceof ResponseFormatException);
        assertTrue(listener.received.get(3) instanceof ServerErrorException);
        assertEquals("A server error occurred (HTTP 503)", ((Throwable) listener.received.get(3)).getMessage());
        assertEquals(4, listener.received.size());
    }

    @Test
    public void partnerAppInfoNeedsAppIdAndCoins() throws Exception {
        PartnerAppInfo info = new PartnerAppInfo(new JSONObject("{\"AppID\": \"a1\", \"Coins\": 7, \"AppName\": \"Game\"}"));
        assertEquals("a1", info.appId);
        assertEquals(7, info.coins);
        assertEquals("Game", info.appName);
        assertEquals("", new PartnerAppInfo(new JSONObject("{\"AppID\": \"a1\", \"Coins\": 7}")).appName);
        // AppName is optional, but a missing Coins makes the constructor throw.
        assertThrows(JSONException.class, () -> new PartnerAppInfo(new JSONObject("{\"AppID\": \"a1\"}")));
    }
}
