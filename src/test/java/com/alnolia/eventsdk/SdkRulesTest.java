/*
 * Checks the rules that the jobs rest on: how batches are drawn from the two queues, when saved
 * credentials are reused, how staging is kept apart, which install and push-token calls are
 * dropped, how the signature is built, which plug-in input is refused and what a refused request
 * leaves behind. Each test drives the plug-in and then inspects the server's records, the queues
 * or shared preferences.
 */
package com.alnolia.eventsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alnolia.eventSDK.R;
import com.alnolia.stubs.StandInServer.CredentialRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.plugin.PluginAlnoliaEvent;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The rules, branches and error paths that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest extends SdkTestSupport {

    @Test
    public void batchesTakeTheOldestFiveOrOneRealtimeAndOfflineKeepsTheQueue() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager connectivity = shadowOf(connectivityManager);
        NetworkInfo online = connectivityManager.getActiveNetworkInfo();
        // A null active network makes the SDK treat the device as offline, so nothing is sent
        // while events queue up.
        connectivity.setActiveNetworkInfo(null);
        for (int i = 1; i <= 7; i++)
            plugin.logEvent(param("n" + i, String.valueOf(i)));
        plugin.logRealtimeEvent(param("r1", "1"));
        plugin.logRealtimeEvent(param("r2", "2"));
        // While offline, all seven custom events and both realtime ones stay queued, and none is
        // dropped.
        tick();
        assertEquals(0, server.getEvents().size());
        assertEquals(7, queue(false).length());
        assertEquals(2, queue(true).length());

        connectivity.setActiveNetworkInfo(online);
        // Each send round takes the oldest five batched events and then one realtime event; round
        // one sends n1 to n5 and r1, leaving n6, n7 and r2.
        tick();
        assertEquals(Arrays.asList("n1", "n2", "n3", "n4", "n5", "r1"), receivedNames());
        assertEquals("n6", queue(false).getJSONObject(0).getString("en"));
        assertEquals(1, queue(true).length());
        // The second round sends n6 and n7 although fewer than five remain, then r2.
        tick();
        assertEquals(Arrays.asList("n1", "n2", "n3", "n4", "n5", "r1", "n6", "n7", "r2"), receivedNames());
        assertEquals(0, queue(false).length() + queue(true).length());
    }

    @Test
    public void unexpiredSavedCredentialsAreReusedWithAnIpOnlyRequest() throws Exception {
        initPlugin(API_KEY, "production");
        reset();
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        List<CredentialRequest> requests = server.getCredentialRequests();
        assertEquals(2, requests.size());
        assertFalse(requests.get(0).body.has("getip"));
        // After reset, the second init finds the saved credentials unexpired and asks the server
        // only for the ip, which the request marks with getip.
        assertTrue(requests.get(1).body.getBoolean("getip"));
        plugin.logRealtimeEvent(param("reused", "1"));
        settle();
        assertEquals(Arrays.asList("reused"), receivedNames());
    }

    @Test
    public void expiredOrIncompleteSavedCredentialsAreFetchedAgain() throws Exception {
        // The first entry is expected to count as expired and the second lacks a timeout; each
        // must lead to a full fetch without getip.
        JSONObject expired = new JSONObject().put("endpoint", server.getEventUrl()).put("appid", "old").put("timeout", "1000");
        JSONObject noTimeout = new JSONObject().put("endpoint", server.getEventUrl()).put("appid", "old");
        for (JSONObject saved : Arrays.asList(expired, noTimeout)) {
            // Saved credentials live in shared preferences as a JSON array under SDK_Configuration
            // for production.
            prefs().edit().putString("SDK_Configuration", new JSONArray().put(saved).toString()).commit();
            reset();
            initPlugin(API_KEY, "production");
        }
        assertEquals(2, server.getCredentialRequests().size());
        for (CredentialRequest request : server.getCredentialRequests())
            assertFalse(request.body.has("getip"));
    }

    @Test
    public void stagingUsesTheStagingUrlAndStorage() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "staging");
        assertEquals("/credentials/staging", server.getCredentialRequests().get(0).path);
        assertEquals("staging", server.getCredentialRequests().get(0).body.getString("environment"));
        SharedPreferences prefs = prefs();
        // Staging keeps its credentials and version under keys ending in _Staging and leaves the
        // production key untouched, so the two environments do not overwrite each other.
        assertTrue(prefs.contains("SDK_Configuration_Staging"));
        assertEquals("1", prefs.getString("SDK_Configuration_Version_Staging", null));
        assertFalse(prefs.contains("SDK_Configuration"));
        plugin.logRealtimeEvent(param("on_staging", "1"));
        settle();
        assertEquals(Arrays.asList("on_staging"), receivedNames());
    }

    @Test
    public void aLaterInstallFromIpZeroIsDropped() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.logInstallEvent(new JSONObject().put("ip", "10.1.2.3"));
        settle();
        PluginWrapper.onResume();
        settle();
        plugin.logInstallEvent(new JSONObject().put("ip", "0.0.0.0"));
        plugin.logInstallEvent(new JSONObject().put("ip", "10.4.5.6"));
        tick();
        assertEquals(Arrays.asList("install", "install"), receivedNames());
        assertEquals("10.4.5.6", new JSONObject(server.getEvents().get(1).getString("ev")).getString("ip"));
    }

    @Test
    public void pushTokenIsLoggedOnlyWhenTokenOrUserChanges() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.logPushToken("token-1");
        // The same token for the same user is logged only once.
        plugin.logPushToken("token-1");
        settle();
        assertEquals(1, server.getEvents().size());
        // Changing the user makes the same token count as new, and the repeated event carries the
        // new user id.
        plugin.setUserId("player-2");
        plugin.logPushToken("token-1");
        settle();
        assertEquals(2, server.getEvents().size());
        assertEquals("player-2", server.getEvents().get(1).getString("gocid"));
    }

    @Test
    public void signatureCoversNameTimeUserSaltAndPackage() throws Exception {
        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        plugin.setUserId("player-42");
        plugin.logRealtimeEvent(param("signed", "1"));
        settle();
        JSONObject event = server.getEvents().get(0);
        // Signature input order: event name, the et field, user id, the salt resource, package
        // name, then the platform that getSignature appends.
        String input = "signed" + event.getString("et") + "player-42" + context.getString(R.string.salt) + context.getPackageName() + "android";
        StringBuilder hex = new StringBuilder();
        // Recomputes SHA-256 as lowercase hex in the same way as the device-info hash.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), event.getString("sig"));
    }

    @Test
    public void pluginTakesOnlyJsonObjectsAndNeedsParam2() throws Exception {
        assertTrue(PluginAlnoliaEvent.isValidJson("{\"a\":1}"));
        // Only JSON objects count; arrays, plain text and null do not.
        assertFalse(PluginAlnoliaEvent.isValidJson("[1]"));
        assertFalse(PluginAlnoliaEvent.isValidJson("plain"));
        assertFalse(PluginAlnoliaEvent.isValidJson(null));

        PluginAlnoliaEvent plugin = initPlugin(API_KEY, "production");
        // Without Param2, the event is refused before it reaches the queue.
        plugin.logEvent(new JSONObject().put("Param1", "no_value"));
        settle();
        assertEquals(0, queue(false).length());
    }

    @Test
    public void aWrongApiKeyIsRefusedAndTheBatchStaysQueued() throws Exception {
        // The server refuses the wrong key, and the realtime event stays in its queue instead of
        // being removed.
        PluginAlnoliaEvent plugin = initPlugin("wrong-key", "production");
        plugin.logRealtimeEvent(param("refused", "1"));
        settle();
        assertEquals(0, server.getEvents().size());
        assertEquals(1, queue(true).length());
        assertEquals("refused", queue(true).getJSONObject(0).getString("en"));
    }
}
