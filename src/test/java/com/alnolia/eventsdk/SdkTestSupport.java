package com.alnolia.eventsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.plugin.PluginWrapper;

/** The SDK's singletons outlive a test in one Robolectric sandbox; this resets them. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    public static void reset() throws Exception {
        setStatic(AlnoliaEventManager.class, "single_instance", null);
        setStatic(AlnoliaEventSDK.class, "single_instance", null);
        Field listeners = PluginWrapper.class.getDeclaredField("sListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
    }

    /** Runs what is posted to the main looper, waits for every AsyncTask, then runs their results. */
    public static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS))
            throw new AssertionError("AsyncTask still running");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
