/*
 * Drives each job through the Cocos2d-x plug-in the way a game does, then checks what reached the
 * local server, what stayed queued and what was logged. Each test begins with initPlugin; the
 * first test's assertions show that the credential fetch has happened by the time it returns.
 * Tests call settle or tick before asserting. queue(false) holds batched custom events and
 * queue(true) realtime ones, as the queue-length assertions show.
 */
package com.alnolia.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alnolia.stubs.StandInServer.CredentialRequest;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.plugin.PluginAlnoliaEvent;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** One test a job, through the plug-in as a game calls it. */
@RunWith(RobolectricTestRunner.class)
public class PluginJobsTest extends SdkTestSupport {

    @Test
    public void initFetchesCredentialsAndEventsReachTheEndpoint() throws Exception {
        // The credential request is already recorded when initPlugin returns, so it can be checked
        // without a settle.
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        List<CredentialRequest> requests = server.getCredentialRequests();
        assertEquals(1, requests.size());
        assertEquals(200, requests.get(0).status);
        // Production picks the production credential path; the staging counterpart is checked in
        // SdkRulesTest.
        assertEquals("/credentials/production", requests.get(0).path);
        assertEquals("production", requests.get(0).body.getString("environment"));
        assertEquals("android", requests.get(0).body.getString("plat"));
        assertEquals("1.0", requests.get(0).body.getString("app_ver"));

        // A realtime event is used because custom events wait for a batch of five.
        plugin.logRealtimeEvent(param("hello", "world"));
        settle();
        assertEquals(Arrays.asList("hello"), receivedNames());
    }

    @Test
    public void customEventsWaitForAFullBatch() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.logEvent(param("level_start", "{\"level\":1}"));
        plugin.logEvent(param("tutorial", "skipped"));
        plugin.logEvent(param("e3", "3"));
        plugin.logEvent(param("e4", "4"));
        settle();
        assertEquals(0, server.getEvents().size());
        // Four custom events are not enough to send; all four wait in the batch queue.
        assertEquals(4, queue(false).length());

        // The fifth event fills the batch, and all five go out in the order they were logged.
        plugin.logEvent(param("e5", "5"));
        settle();
        assertEquals(Arrays.asList("level_start", "tutorial", "e3", "e4", "e5"), receivedNames());
        // A Param2 that is valid JSON arrives as a string holding that JSON, while plain text
        // arrives exactly as it was given.
        assertEquals(1, new JSONObject(server.getEvents().get(0).getString("ev")).getInt("level"));
        assertEquals("skipped", server.getEvents().get(1).getString("ev"));
        // rt is "0" for batched events and "1" for realtime ones, as the next test checks.
        assertEquals("0", server.getEvents().get(0).getString("rt"));
        assertEquals(0, queue(false).length());
    }

    @Test
    public void realtimeEventIsSentAtOnce() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.logRealtimeEvent(param("purchase_click", "gems"));
        settle();
        assertEquals(1, server.getEvents().size());
        assertEquals("purchase_click", server.getEvents().get(0).getString("en"));
        assertEquals("gems", server.getEvents().get(0).getString("ev"));
        assertEquals("1", server.getEvents().get(0).getString("rt"));
    }

    @Test
    public void installIsHeldBackUntilTheSessionStarts() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.logInstallEvent(new JSONObject().put("ip", "10.1.2.3").put("src", "store"));
        settle();
        assertEquals(0, server.getEvents().size());
        // The install sits in neither the realtime nor the batch queue until a session begins.
        assertEquals(0, queue(true).length() + queue(false).length());

        // onResume starts the session, whose start replays the held install and sends it as a
        // realtime event.
        PluginWrapper.onResume();
        settle();
        assertEquals(Arrays.asList("install"), receivedNames());
        JSONObject install = server.getEvents().get(0);
        assertEquals("1", install.getString("rt"));
        assertEquals("store", new JSONObject(install.getString("ev")).getString("src"));
    }

    @Test
    public void loginLogoutAndPaymentAreStandardEvents() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.logLogin(new JSONObject().put("uid", "u1"));
        plugin.logLoggedout(new JSONObject().put("uid", "u1"));
        settle();
        // Payment and first login go through the SDK singleton rather than the plug-in.
        AlnoliaEventSDK.getInstance().logPayment(new JSONObject().put("sku", "gems_100").put("price", 0.99));
        AlnoliaEventSDK.getInstance().logStandardEvent(AlnoliaConstant.AlnoliaEventName.FirstLogin, new JSONObject().put("uid", "u1"));
        tick();
        // The server sees a payment under the name inAppPurchase and FirstLogin as first_login.
        assertEquals(Arrays.asList("login", "logout", "inAppPurchase", "first_login"), receivedNames());
        assertEquals("gems_100", new JSONObject(server.getEvents().get(2).getString("ev")).getString("sku"));
        // Standard events carry the full device info, so the model key is present.
        assertTrue(server.getEvents().get(3).getJSONObject("d_info").has(AlnoliaConstant.MODEL_KEY));
    }

    @Test
    public void pushTokenIsLogged() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.logPushToken("token-1");
        settle();
        assertEquals(Arrays.asList("push_token"), receivedNames());
        // The token arrives wrapped in a JSON object under token rather than as the raw string.
        assertEquals("token-1", new JSONObject(server.getEvents().get(0).getString("ev")).getString("token"));
    }

    @Test
    public void pushTrackCarriesThePayloadUrl() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        // Param1 is the URL and Param2 the extra fields; both end up in one ev object, with the
        // URL under payload.
        plugin.sendPushTrackEvent(param("https://example.invalid/offer", "{\"campaign\":\"c1\"}"));
        tick();
        assertEquals(Arrays.asList("push_track"), receivedNames());
        JSONObject ev = new JSONObject(server.getEvents().get(0).getString("ev"));
        assertEquals("https://example.invalid/offer", ev.getString("payload"));
        assertEquals("c1", ev.getString("campaign"));
    }

    @Test
    public void userIdIsCarriedByLaterEvents() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.logRealtimeEvent(param("before", "1"));
        plugin.setUserId("player-42");
        plugin.logRealtimeEvent(param("after", "2"));
        settle();
        // The event logged before setUserId carries an empty gocid because the config's user id
        // starts empty; the id applies only from the next event on.
        assertEquals("", server.getEvents().get(0).getString("gocid"));
        assertEquals("player-42", server.getEvents().get(1).getString("gocid"));
    }

    @Test
    public void aNewCredentialVersionFetchesCredentialsAgain() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        // Setting the version the server already reported triggers no new fetch.
        plugin.setSDKVersion("1");
        settle();
        assertEquals(1, server.getCredentialRequests().size());

        // Once the server reports version 2, a differing SDK version causes one new fetch, and
        // repeating the same value causes none.
        server.setCredentialVersion("2");
        plugin.setSDKVersion("2");
        settle();
        assertEquals(2, server.getCredentialRequests().size());
        plugin.setSDKVersion("2");
        settle();
        assertEquals(2, server.getCredentialRequests().size());
    }

    @Test
    public void deviceInfoHoldsThisDevice() throws Exception {
        // Fixed values for the Android ID and operator let the full device info be compared
        // exactly.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier");
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        JSONObject info = new JSONObject(plugin.getDeviceInfo());
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        assertEquals(Build.BRAND, info.getString("brand"));
        assertEquals(Build.MANUFACTURER, info.getString("d_oem"));
        assertEquals(Build.MODEL, info.getString("d_model"));
        assertEquals(Build.VERSION.RELEASE, info.getString("d_osver"));
        assertEquals(Build.HARDWARE, info.getString("d_cpu"));
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, info.getString("res"));
        assertEquals("a1b2c3d4", info.getString("andi"));
        assertEquals("Carrier", info.getString("op"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("abi_lvl"));
        // ip is the client ip held in the config after init; with the local server it is the
        // loopback address.
        assertEquals("android", info.getString("plat"));
        assertEquals("127.0.0.1", info.getString("ip"));
    }

    @Test
    public void sessionsTagEventsAndEndWithTheirDuration() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        // onResume starts a session, so the event logged next carries its id.
        PluginWrapper.onResume();
        plugin.logRealtimeEvent(param("in_session", "1"));
        settle();
        String sessionId = server.getEvents().get(0).getString("sess_id");
        assertFalse(sessionId.isEmpty());

        // onPause queues a session event that carries the same id as the events logged during the
        // session.
        PluginWrapper.onPause();
        tick();
        JSONObject session = server.getEvents().get(1);
        assertEquals("session", session.getString("en"));
        assertEquals(sessionId, session.getString("sess_id"));
        JSONObject times = new JSONObject(session.getString("ev"));
        // et holds the duration in ms, end_time minus start_time: a session from 1000 to 4000
        // gives 3000.
        assertEquals(times.getLong("end_time") - times.getLong("start_time"), session.getLong("et"));
    }

    @Test
    public void loggingFollowsItsSwitchAndLevel() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        ShadowLog.clear();
        plugin.logRealtimeEvent(param("logged", "1"));
        settle();
        // A debug line is expected, so logging must be on at the DEBUG level after init.
        assertTrue(hasLog(Log.DEBUG));

        // Level 2 is INFO: debug lines are now dropped and info lines still pass, because a line
        // shows only when its level is at least the set level.
        AlnoliaEventSDK.getInstance().setLogLevel(2);
        ShadowLog.clear();
        plugin.logRealtimeEvent(param("info_only", "1"));
        settle();
        assertFalse(hasLog(Log.DEBUG));
        assertTrue(hasLog(Log.INFO));

        // With logging off, nothing is written under the tag at any level.
        AlnoliaEventSDK.getInstance().setEnableLogging(false);
        ShadowLog.clear();
        plugin.logRealtimeEvent(param("silent", "1"));
        settle();
        assertTrue(ShadowLog.getLogsForTag(AlnoliaConstant.TAG).isEmpty());
    }

    @Test
    public void callsBeforeInitDoNothingAndWarn() throws Exception {
        // Without init, no credential fetch happens and nothing is queued; the calls only log a
        // warning.
        PluginAlnoliaEvent plugin = new PluginAlnoliaEvent(context);
        plugin.logRealtimeEvent(param("too_early", "1"));
        plugin.setUserId("u1");
        settle();
        assertEquals("", plugin.getDeviceInfo());
        assertTrue(hasLog(Log.WARN));
        assertEquals(0, server.getCredentialRequests().size());
        assertEquals(0, queue(true).length());
    }

    /**
     * Looks only at entries under the SDK's tag, so logs from other tags never satisfy the check.
     */
    private static boolean hasLog(int type) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AlnoliaConstant.TAG))
            if (item.type == type)
                return true;
        return false;
    }
}
