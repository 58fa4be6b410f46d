// Example: plays a game's part under Robolectric. It starts the stand-in server, creates the
// plug-in as the Cocos2d-x plug-in framework does, passes the activity's lifecycle through
// PluginWrapper, logs a few events and prints what the server received.
// Run: mvn -q -Pexample test
package com.alnolia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alnolia.eventsdk.SdkTestSupport;
import com.alnolia.stubs.StandInServer;

import java.time.Duration;

import org.cocos2dx.plugin.PluginAlnoliaEvent;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

    private static final String API_KEY = "example-api-key";

    @Test
    public void play() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(context, API_KEY, "1", Duration.ofHours(1).toMillis());
        server.start();
        try {
            PluginAlnoliaEvent plugin = new PluginAlnoliaEvent(context);
            plugin.init(param(API_KEY, "production"));
            SdkTestSupport.settle();

            PluginWrapper.onResume();
            plugin.setUserId("player-42");
            plugin.logEvent(param("level_start", "{\"level\":1}"));
            plugin.logEvent(param("tutorial", "skipped"));
            plugin.logRealtimeEvent(param("purchase_click", "{\"sku\":\"gems_100\"}"));
            SdkTestSupport.settle();
            PluginWrapper.onPause();

            // Past the SDK's 10-second poll, which sends what is still queued.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
            SdkTestSupport.settle();

            System.out.println("The stand-in server received " + server.getEvents().size() + " events:");
            for (JSONObject event : server.getEvents()) {
                System.out.println("  en=" + event.getString("en") + " ev=" + event.getString("ev") + " rt=" + event.getString("rt")
                        + " sess_id=" + event.getString("sess_id") + " gocid=" + event.getString("gocid"));
            }
        } finally {
            server.stop();
        }
    }

    private static JSONObject param(String param1, String param2) throws Exception {
        return new JSONObject().put("Param1", param1).put("Param2", param2);
    }
}
