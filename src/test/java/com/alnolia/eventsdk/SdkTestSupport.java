package com.alnolia.eventsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.alnolia.stubs.StandInServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.plugin.PluginAlnoliaEvent;
import org.cocos2dx.plugin.PluginWrapper;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the stand-in server for each test and resets the SDK's singletons, which outlive a test
 * in one Robolectric sandbox.
 */
public abstract class SdkTestSupport {

    static final String API_KEY = "test-api-key";
    static final long HOUR = Duration.ofHours(1).toMillis();

    Context context;
    StandInServer server;

    @Before
    public void startServer() throws Exception {
        reset();
        context = RuntimeEnvironment.getApplication();
        // The server reports "1" as the credential version and sets refresh_time to the current
        // time plus HOUR.
        server = new StandInServer(context, API_KEY, "1", HOUR);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Forgets the SDK's instances, as a new start of the game would. */
    static void reset() throws Exception {
        setStatic(AlnoliaEventManager.class, "single_instance", null);
        setStatic(AlnoliaEventSDK.class, "single_instance", null);
        // sListeners is private, so reflection is needed to clear it; otherwise listeners added in
        // earlier tests would still get onResume and onPause.
        Field listeners = PluginWrapper.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    /** Runs what is posted to the main looper, waits for every AsyncTask, then runs their results. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time in submission order, so countDown runs only
        // after every task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS))
            throw new AssertionError("AsyncTask still running");
        // The second idle runs what the finished tasks posted back to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One tick of the SDK's 10-second poll. */
    static void tick() throws InterruptedException {
        // Advances the main looper's clock by 10 seconds, running posts that fall due in that
        // window, then settles their background work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        settle();
    }

    PluginAlnoliaEvent initPlugin(String apiKey, String environment) throws Exception {
        PluginAlnoliaEvent plugin = new PluginAlnoliaEvent(context);
        plugin.init(param(apiKey, environment));
        // Lets init's background work finish before the plugin is handed back.
        settle();
        return plugin;
    }

    static JSONObject param(String param1, String param2) throws Exception {
        return new JSONObject().put("Param1", param1).put("Param2", param2);
    }

    /** The SDK's storage. */
    SharedPreferences prefs() {
        return context.getSharedPreferences("alnoliaEventPrefrences", 0);
    }

    /** The stored queue, normal or real time. */
    JSONArray queue(boolean realTime) throws Exception {
        String key = realTime ? "alnolia_realTime_saved_events" : "alnolia_saved_events";
        // A queue that was never written reads as an empty array.
        return new JSONArray(prefs().getString(key, "[]"));
    }

    List<String> receivedNames() throws Exception {
        List<String> names = new ArrayList<String>();
        // The server logs "en" as each event's name.
        for (JSONObject event : server.getEvents())
            names.add(event.getString("en"));
        return names;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
