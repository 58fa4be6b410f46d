/*
 * A single process-wide instance builds the SDK's components once and turns logging calls into
 * stored events. getInstance(context, config) creates it and wires the logger, device info, event
 * store, session manager and API manager in dependency order. Each logEvent call appends to the
 * real-time or non-real-time queue and asks the API manager to send a batch as soon as that queue
 * reaches its batch size. The first install event and any session-end entries stay in memory until
 * logUnLoggedEvents replays them into the store. Lifecycle hooks forward foreground changes with
 * timestamps to the session manager.
 */
package com.alnolia.eventsdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

class AlnoliaEventManager {

    /**
     * Stays null until the first getInstance(context, config) call; isSDKInitialised and the
     * no-argument getInstance both depend on it.
     */
    private static AlnoliaEventManager single_instance = null;
    AlnoliaEventApiManager mAlnoliaEventApiManager;
    SessionManager mSessionManager;
    AlnoliaLogger mLogger;
    AlnoliaDeviceInfo mDeviceInfo;
    public AlnoliaEventSharePrefrence mAlnoliaEventSharePrefrence;
    private AlnoliaEventConfig mAlnoliaConfig;
    private boolean mIsDebug;
    private Context mContext;
    /**
     * Starts true, so only the first install event seen by this instance is deferred; later ones
     * are checked and stored directly.
     */
    Boolean isInstallVisited = true;

    /**
     * FIFO of deferred events, drained in arrival order by logUnLoggedEvents.
     */
    Queue<unLoggedEventsInfo> unLoggedEvents = new LinkedList<>();
    /**
     * Each entry is a positional list: name String, data JSONObject, interval Long, session id
     * String and real-time Boolean, in that order, matching the casts in logUnLoggedEvents.
     */
    private List<List<Object>> sessionEndEventData = new ArrayList<>();

    public static class unLoggedEventsInfo {
        AlnoliaConstant.AlnoliaEventName eventName;
        String eventValue;
        boolean isRealTime;

        public unLoggedEventsInfo(AlnoliaConstant.AlnoliaEventName eventName, String eventValue, boolean isRealTime) {
            this.eventName = eventName;
            this.eventValue = eventValue;
            this.isRealTime = isRealTime;
        }

    }
    public static boolean isSDKInitialised() {
        if (single_instance != null) {
            return true;
        } else {
            return false;
        }
    }

    public void onPause() {
        // These guards let lifecycle calls arrive before initialisation, or after a partial one,
        // without throwing.
        if (isSDKInitialised() && mSessionManager != null && mDeviceInfo != null) {
            mSessionManager.onExitForeground(mDeviceInfo.getCurrentTimeMillis());
        }
    }

    public void onResume() {
        if (isSDKInitialised() && mSessionManager != null && mDeviceInfo != null) {
            mSessionManager.onEnterForeground(mDeviceInfo.getCurrentTimeMillis());
        }
    }

    public void onStart() {


    }

    public void onCreate() {
    }


    public void onDestroy() {

    }

    /**
     * Creation and init both run under the class lock, so concurrent first calls build one
     * instance. Later calls return it and ignore the arguments passed.
     */
    public static synchronized AlnoliaEventManager getInstance(Context context, AlnoliaEventConfig configuration) {
        if (single_instance == null) {
            single_instance = new AlnoliaEventManager(context, configuration);
                single_instance.init(context, configuration);

        }
        return single_instance;
    }

    /**
     * Returns null until the two-argument overload has run.
     */
    public static synchronized AlnoliaEventManager getInstance() {
        return single_instance;
    }


    private AlnoliaEventManager(Context context, AlnoliaEventConfig configuration) {
        mContext = context;
        mAlnoliaConfig = configuration;
        mIsDebug = true;
    }

    /**
     * The order matters: the logger is configured first, the store needs device info and the
     * logger, and the API manager comes last because its constructor reads the store and may start
     * a credential request.
     */
    private void init(Context context, AlnoliaEventConfig configuration) {
        mContext = context;
        mAlnoliaConfig = configuration;
        mLogger = AlnoliaLogger.getLogger(AlnoliaConstant.TAG);
        mLogger.setLogLevel(mAlnoliaConfig.getLogLevel());
        mLogger.setEnableLogging(mAlnoliaConfig.getEnableLogging());
        mDeviceInfo = new AlnoliaDeviceInfo(mContext, mAlnoliaConfig);
        mAlnoliaEventSharePrefrence = new AlnoliaEventSharePrefrence(mContext, mDeviceInfo, mAlnoliaConfig, mLogger);
        mSessionManager = new SessionManager(mContext, mAlnoliaConfig);
        mAlnoliaEventApiManager = new AlnoliaEventApiManager(mContext, mAlnoliaEventSharePrefrence, mLogger, mAlnoliaConfig, mDeviceInfo);
    }

    public void setLogLevel(int logLevel) {
        mAlnoliaConfig.setLogLevel(logLevel);
        mLogger.setLogLevel(logLevel);

    }

    public String getDeviceInfo() {
        return mDeviceInfo.getDeviceInfo(true).toString();
    }

    public int getLogLevel() {
        return mAlnoliaConfig.getLogLevel();
    }

    public void setEnableLogging(boolean enableLogging) {
        mAlnoliaConfig.setEnableLogging(enableLogging);
        mLogger.setEnableLogging(enableLogging);
    }

    public boolean getEnableLogging() {
        return mAlnoliaConfig.getEnableLogging();

    }

    public void setUserId(String userId) {
        mAlnoliaConfig.setUserId(userId);

    }

    public void validateCredentials(String credentialVersion) {
        mAlnoliaEventApiManager.validateCredentials(credentialVersion);
    }

    public void setUserName(String alnoliaUserName) {
        mAlnoliaConfig.setUserName(alnoliaUserName);
    }
    public void setUserPassword(String alnoliaPassword) {
        mAlnoliaConfig.setPassword(alnoliaPassword);
    }

    public String getUserId() {
        return mAlnoliaConfig.getUserId();
    }

    private void sendEventOnLaunch(boolean isRealTime) {
        // Sends only when the stored queue already holds at least one full batch.
        if (mAlnoliaEventSharePrefrence.getAllEventsList(isRealTime).length() >= AlnoliaConstant.getPatchSize(isRealTime)) {
            if (getInstance().mAlnoliaEventApiManager != null)
                getInstance().mAlnoliaEventApiManager.sendEventsToServer(isRealTime);
        }
    }

    public void logLoggedout(JSONObject uidObj) {
        getInstance().logStandardEvents(AlnoliaConstant.AlnoliaEventName.LogOut, uidObj, false);
    }

    public void logLogin(JSONObject uidObj) {
        getInstance().logStandardEvents(AlnoliaConstant.AlnoliaEventName.Login, uidObj, false);
    }

    public void logStandardEvents(AlnoliaConstant.AlnoliaEventName eventName, JSONObject jsonObject, boolean isRealTime) {
        String event = AlnoliaConstant.getEventName(eventName);

        logEvent(event, jsonObject, isRealTime);

    }

    public void logStandardEvents(AlnoliaConstant.AlnoliaEventName eventName, String value, boolean isRealTime) {
        String event = AlnoliaConstant.getEventName(eventName);
        logEvent(event, value, isRealTime);
    }

    public void logEvent(String event, String value, boolean isRealTime) {
        if (event.equals("install")) {
            // The first install event is queued until logUnLoggedEvents runs
            if (isInstallVisited) {
                unLoggedEventsInfo unLoggedEventInfo = new unLoggedEventsInfo(AlnoliaConstant.AlnoliaEventName.AppInstalled, value, true);
                unLoggedEvents.add(unLoggedEventInfo);
                isInstallVisited = false;
                return;
            } else {
                try {
                    // A value that is not a JSON object throws here, and the event is dropped
                    // instead of stored.
                    JSONObject installObj = new JSONObject(value);
                    if (installObj.has("ip")) {
                        String ipChangeCheck = "0.0.0.0";
                        if (ipChangeCheck.equals(installObj.getString("ip"))) {
                            return;
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }

            }
        }
        mAlnoliaEventSharePrefrence.addEvent(event, value, isRealTime);

        // This is the size-triggered send: with a batch size of 10, storing the 10th event sends a
        // batch at once instead of waiting for the poll tick.
        if (mAlnoliaEventSharePrefrence.getAllEventsList(isRealTime).length() >= AlnoliaConstant.getPatchSize(isRealTime) && getInstance().mAlnoliaEventApiManager != null) {
            getInstance().mAlnoliaEventApiManager.sendEventsToServer(isRealTime);
        }
    }

    public void logEvent(String event, JSONObject jsonObject, boolean isRealTime) {
        if (event.equals("install")) {
            // The first install event is queued until logUnLoggedEvents runs
            if (isInstallVisited) {
                unLoggedEventsInfo unLoggedEventInfo = new unLoggedEventsInfo(AlnoliaConstant.AlnoliaEventName.AppInstalled, String.valueOf(jsonObject), true);
                unLoggedEvents.add(unLoggedEventInfo);
                isInstallVisited = false;
                return;
            } else {
                try {
                    // Follows the same rules as the String overload, but checks the object
                    // directly. A null object throws inside the try, and the event is dropped.
                    if (jsonObject.has("ip")) {
                        String ipChangeCheck = "0.0.0.0";
                        if (ipChangeCheck.equals(jsonObject.getString("ip")))
                            return;
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    return;
                }
            }
        }
        mAlnoliaEventSharePrefrence.addEvent(event, jsonObject, isRealTime);
        if (mAlnoliaEventSharePrefrence.getAllEventsList(isRealTime).length() >= AlnoliaConstant.getPatchSize(isRealTime) && getInstance().mAlnoliaEventApiManager != null) {
            getInstance().mAlnoliaEventApiManager.sendEventsToServer(isRealTime);
        }
    }

    public void logPushEvent(String token) {
        // Logs only when the store reports a new token or a new user id; the value is {"token":
        // token}, sent as real-time.
        if (mAlnoliaEventSharePrefrence.checkIfTokenIsChanged(token) || mAlnoliaEventSharePrefrence.checkIfUserIdIsChanged(mAlnoliaConfig.getUserId())) {
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("token", token);
                logStandardEvents(AlnoliaConstant.AlnoliaEventName.PushToken, String.valueOf(jsonObj), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void appLaunched() {
        logStandardEvents(AlnoliaConstant.AlnoliaEventName.AppLaunched, "", true);
    }

    private void sessionStart() {
        logStandardEvents(AlnoliaConstant.AlnoliaEventName.Session, "", true);
    }

    private void sessionEnd() {
        logStandardEvents(AlnoliaConstant.AlnoliaEventName.Session, "", true);
    }

    private void firstLogin() {
    }

    public void logInstallEvent(JSONObject installObj) {
        logStandardEvents(AlnoliaConstant.AlnoliaEventName.AppInstalled, installObj, true);
    }

    private void appInstalled() {
        // The store's installed flag limits this to calls made while the flag is unset.
        if (!mAlnoliaEventSharePrefrence.isAppInstalled()) {
            logStandardEvents(AlnoliaConstant.AlnoliaEventName.AppInstalled, "", true);
            mAlnoliaEventSharePrefrence.setIsAppInstalled(true);
        }

    }

    /**
     * Returns the live list, not a copy, so entries added by callers are replayed and then cleared
     * by logUnLoggedEvents.
     */
    public List<List<Object>> getSessionEndEventData() {
        return this.sessionEndEventData;
    }

    public void logUnLoggedEvents() {
        if(!unLoggedEvents.isEmpty()) {
            // Deferred events are replayed through logStandardEvents. If a replayed name is
            // install, isInstallVisited is already false, so it goes through the ip check instead
            // of being queued again.
            while (!unLoggedEvents.isEmpty()) {
                unLoggedEventsInfo deferredEvent = unLoggedEvents.poll();
                logStandardEvents(deferredEvent.eventName, deferredEvent.eventValue, deferredEvent.isRealTime);
            }
        }

        List<List<Object>> sessionEndEventList = getSessionEndEventData();
        for (List<Object> object : sessionEndEventList) {
            String eventName = (String) object.get(0);
            JSONObject jsonData = (JSONObject) object.get(1);
            // The casts rely on the positional layout; an element of another type throws
            // ClassCastException.
            long interval = (Long) object.get(2);
            String sessionId = (String) object.get(3);
            boolean isRealTime = (Boolean) object.get(4);

            getInstance().mAlnoliaEventSharePrefrence.addSessionEndEvent(eventName, jsonData, interval, sessionId, isRealTime);

        }
        // Clearing after the loop keeps a second call from adding the same session-end events to
        // the store twice.
        sessionEndEventList.clear();
    }

}
