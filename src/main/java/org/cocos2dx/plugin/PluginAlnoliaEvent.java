/*
 * Connects the cocos2d-x plugin layer's analytics calls to the AlnoliaEventSDK singleton. The
 * constructor registers the instance as a PluginListener, so activity resume and pause reach the
 * SDK. Most public methods post their work to the main thread through
 * PluginWrapper.runOnMainThread, so they return before the SDK call runs. The JSONObject-taking
 * methods read their arguments from the string fields "Param1" and "Param2". mContext, saved at
 * construction, is what init hands to the SDK, and mIsDebug gates the debug logging.
 */
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alnolia.eventsdk.AlnoliaConstant;
import com.alnolia.eventsdk.AlnoliaEventSDK;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginAlnoliaEvent implements InterfaceAnalytics, PluginListener {

    public static final String TAG = "PLUGIN_ALNOLIA_EVENT";

    /**
     * Set true in the constructor; it gates the Log.d tracing in init, logEvent, logRealtimeEvent,
     * setSDKVersion and setUserId.
     */
    private boolean mIsDebug;
    private Context mContext;
    public PluginAlnoliaEvent(Context context) {
        mContext = context;
        mIsDebug = true;
        // Registration is posted rather than done inline, so it completes some time after the
        // constructor returns, and lifecycle callbacks reach this instance only once that runnable
        // has run.
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PluginWrapper.addListener(PluginAlnoliaEvent.this);
            }
        });
    }

    /**
     * Unlike the other SDK calls, this one runs synchronously on the caller's thread and returns
     * the SDK's string directly, logging it under its own tag first.
     */
    public String getDeviceInfo()
    {
        String deviceInfo = AlnoliaEventSDK.getInstance().getDeviceInfo();
        Log.d("DEVICE_INFO_DEBUG", deviceInfo);
        return deviceInfo;
    }

    @Override
    public void logError(String errorId, String message) {

    }

    @Override
    public void logEvent(String eventId) {

    }

    @Override
    public void logEvent(String eventId, Hashtable<String, String> paramMap) {

    }

    @Override
    public void logTimedEventBegin(String eventId) {

    }

    @Override
    public void logTimedEventEnd(String eventId) {

    }

    /**
     * Reached because the constructor registered this object with PluginWrapper; resume and pause
     * are passed straight to the SDK singleton.
     */
    @Override
    public void onResume() {
        AlnoliaEventSDK.getInstance().onResume();
    }

    @Override
    public void onPause() {
        AlnoliaEventSDK.getInstance().onPause();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void setDebugMode(boolean debug) {

    }

    @Override
    public void startSession(String appKey) {

    }

    @Override
    public void stopSession() {

    }

    @Override
    public void setSessionContinueMillis(int millis) {

    }

    @Override
    public void setCaptureUncaughtException(boolean enabled) {

    }

    @Override
    public String getSDKVersion() {
        return null;
    }

    @Override
    public String getPluginVersion() {
        return null;
    }

    /**
     * Reads "Param1" as the API key and "Param2" as the custom environment, then initialises the
     * SDK with the saved context and turns on SDK logging at level 1.
     */
    public void init(final JSONObject pluginParam) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Defaults used when a field is missing: the SDK is still initialised, with empty
                // strings.
                String apiKey = "";
                String customEnv = "";
                try {
                    // If "Param1" is absent, the exception skips the read of "Param2" as well, so
                    // both stay empty even when "Param2" exists.
                    apiKey = pluginParam.getString("Param1");
                    customEnv = pluginParam.getString("Param2");
                } catch (JSONException e) {
                }
                if (mIsDebug) {
                    Log.d(TAG, "init with key " + apiKey + " and custom env " + customEnv);
                }
                AlnoliaEventSDK.getInstance().init(mContext, apiKey, customEnv);
                AlnoliaEventSDK.getInstance().setEnableLogging(true);
                AlnoliaEventSDK.getInstance().setLogLevel(1);
            }
        });
    }


    public void logPushToken(final String pushToken){
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlnoliaEventSDK.getInstance().logPushEvent(pushToken);
            }
        });
    }

    /**
     * Serialises the object and parses the text again, so the SDK receives a new JSONObject. A
     * null argument becomes the text "null", which does not parse as an object, so no install
     * event is sent.
     */
    public void logInstallEvent(final JSONObject eventValue) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String eventValueStr = String.valueOf(eventValue);
                    if (isValidJson(eventValueStr)) {
                        JSONObject json = new JSONObject(eventValueStr);
                        AlnoliaEventSDK.getInstance().logStandardEvent(AlnoliaConstant.AlnoliaEventName.AppInstalled, json);
                    }
                } catch (JSONException e) {

                }
            }
        });
    }

    /**
     * Returns true only when the whole string parses as a JSON object. Arrays, plain text and
     * anything that throws count as invalid, because every Exception is caught.
     */
    public static boolean isValidJson(String str) {
        boolean isValid = true;
        try {
            new JSONObject(str);
        } catch (Exception e) {
            isValid = false;
        }
        return isValid;
    }


    /**
     * Picks the SDK overload from the payload's shape. For example, "Param2" = {"level":3} is sent
     * as a JSONObject, while "Param2" = level_3 is sent as a plain string and logged in debug. If
     * either field is missing, nothing is sent.
     */
    public void logEvent(final JSONObject pluginParam) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String eventName = pluginParam.getString("Param1");
                    String eventValue = pluginParam.getString("Param2");
                    if ( isValidJson(eventValue) ) {
                        JSONObject json = new JSONObject(eventValue);
                        AlnoliaEventSDK.getInstance().logEvent(eventName, json);
                    } else {
                        if (mIsDebug) {
                            Log.d(TAG, "trackEvent with eventName : " + eventName + " event value : " + eventValue);
                        }
                        AlnoliaEventSDK.getInstance().logEvent(eventName, eventValue);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    public void sendPushTrackEvent(final JSONObject pluginParam) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = pluginParam.getString("Param1");
                    String payload = pluginParam.getString("Param2");
                    // A payload that is not a JSON object is replaced by an empty object, so once
                    // both fields exist the SDK call always goes ahead.
                    JSONObject json = isValidJson(payload)? new JSONObject(payload) : new JSONObject();
                    AlnoliaEventSDK.getInstance().sendPushTrackEvent(url, json);
                } catch (JSONException e) {
                }
            }
        });
    }

    /**
     * Same re-parse-and-validate path as logInstallEvent, sent as the standard Login event.
     */
    public void logLogin(final JSONObject eventValue){
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String eventValueStr = String.valueOf(eventValue);
                    if (isValidJson(eventValueStr)) {
                        JSONObject json = new JSONObject(eventValueStr);
                        AlnoliaEventSDK.getInstance().logStandardEvent(AlnoliaConstant.AlnoliaEventName.Login, json);
                    }
                } catch (JSONException e) {

                }
            }
        });
    }    

    /**
     * Same path again, sent as the standard LogOut event.
     */
    public void logLoggedout(final JSONObject eventValue){
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String eventValueStr = String.valueOf(eventValue);
                    if (isValidJson(eventValueStr)) {
                        JSONObject json = new JSONObject(eventValueStr);
                        AlnoliaEventSDK.getInstance().logStandardEvent(AlnoliaConstant.AlnoliaEventName.LogOut, json);
                    }
                } catch (JSONException e) {

                }
            }
        });
    }      

    /**
     * Unlike logEvent, this calls the SDK even when the fields are missing: eventName falls back
     * to "" and eventValue to null. A missing "Param1" also leaves eventValue null.
     */
    public void logRealtimeEvent(final JSONObject pluginParam) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                String eventName = "";
                String eventValue = null;
                try {
                    eventName = pluginParam.getString("Param1");
                    eventValue = pluginParam.getString("Param2");
                } catch (JSONException e) {
                }
                if (mIsDebug) {
                    Log.d(TAG, "trackEvent logRealtimeEvent " + eventName + " with event value : " + eventValue);
                }
                AlnoliaEventSDK.getInstance().logRealTimeEvent(eventName, eventValue);
            }
        });
    }

    /**
     * The version name goes to the SDK's validateCredentials call; nothing in the shown code
     * stores it on this object.
     */
    public void setSDKVersion(final String versionName) {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mIsDebug) {
                    Log.d(TAG, "sdk version : " + versionName);
                }
                //sdk version validation
                AlnoliaEventSDK.getInstance().validateCredentials(versionName);
            }
        });
    }

    /**
     * Posted to the main thread like the other SDK calls, so the id reaches the SDK after this
     * method returns.
     */
    public void setUserId(final String userId)
    {
        PluginWrapper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mIsDebug) {
                    Log.d(TAG, "userId : " + userId);
                }
                AlnoliaEventSDK.getInstance().setUserId(userId);
            }
        });
    }

    //implemented in native code
    public static native void sendDeviceDetailsToServer(String d);
}
