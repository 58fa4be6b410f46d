package com.alnolia.eventsdk;

import android.content.Context;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts a session when the game comes to the foreground and records its end when it leaves.
 * Both boundaries replay the events that AlnoliaEventManager held back.
 */
class SessionManager {

    private final Context mContext;
    private final AlnoliaEventConfig mConfig;
    private String mSessionId;
    private long mSessionStartTime;
    private boolean mIsSessionRunning = false;

    SessionManager(Context context, AlnoliaEventConfig config) {
        mContext = context;
        mConfig = config;
    }

    /**
     * A new random session id goes into storage, so events logged from now on carry it.
     */
    public void onEnterForeground(long time) {
        AlnoliaEventManager manager = AlnoliaEventManager.getInstance();
        mSessionId = UUID.randomUUID().toString();
        mSessionStartTime = time;
        mIsSessionRunning = true;
        manager.mAlnoliaEventSharePrefrence.setSessionId(mSessionId);
        manager.mAlnoliaEventSharePrefrence.setSessionStartTime(time);
        manager.logUnLoggedEvents();
    }

    /**
     * Queues the session event (start and end times, duration in ms, session id, real time) in
     * the order logUnLoggedEvents reads, then has it stored.
     */
    public void onExitForeground(long time) {
        if (!mIsSessionRunning)
            return;
        mIsSessionRunning = false;
        AlnoliaEventManager manager = AlnoliaEventManager.getInstance();
        JSONObject sessionData = new JSONObject();
        try {
            sessionData.put("start_time", mSessionStartTime);
            sessionData.put("end_time", time);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        manager.getSessionEndEventData().add(Arrays.<Object>asList(AlnoliaConstant.getEventName(AlnoliaConstant.AlnoliaEventName.Session),
                sessionData, Long.valueOf(time - mSessionStartTime), mSessionId, Boolean.TRUE));
        manager.logUnLoggedEvents();
    }
}
