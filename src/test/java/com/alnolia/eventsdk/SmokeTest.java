package com.alnolia.eventsdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.alnolia.stubs.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void init() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StandInServer server = new StandInServer(context, "key", "1", 3600000);
        server.start();
        try {
            AlnoliaEventSDK.getInstance().init(context, "key", "production");
            SdkTestSupport.settle();
            AlnoliaEventSDK.getInstance().logRealTimeEvent("hello", "v");
            SdkTestSupport.settle();
            assertEquals(1, server.getCredentialRequests().size());
            assertEquals(1, server.getEvents().size());
        } finally {
            server.stop();
        }
    }
}
