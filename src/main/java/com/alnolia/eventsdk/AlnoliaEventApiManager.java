/*
 * Loads or fetches the SDK's event endpoint credentials, then drains the stored event queues to
 * the server on a repeating timer. Construction runs checkIfNeedToFetchCredentials. It either
 * reuses an unexpired saved configuration or calls fetchCredentials, and both paths end in
 * setSDKConfigurationsAndAuthenticate, which fills the shared config, marks the manager
 * authenticated and starts the poll loop. The poll runnable and the batch senders share the
 * persistent event store: a batch is removed before its request runs and handed back if the
 * request reports an error. Every network call goes through EventNetworkRequest and reports back
 * through listener callbacks that update this object's state.
 */
package com.alnolia.eventsdk;

import android.content.Context;
import android.os.Handler;

import com.alnolia.eventSDK.R;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AlnoliaEventApiManager {

    AlnoliaLogger mLogger;
    Context mContext;
    AlnoliaEventSharePrefrence mAlnoliaEventSharePrefrence;
    AlnoliaEventConfig mConfig;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs this manager, so
     * every poll tick runs on that thread.
     */
    Handler handler = new Handler();
    Runnable runnable = null;
    /**
     * Set only by the authenticate paths. sendEventsToServer sends nothing while it is false, so
     * events logged before credentials arrive stay in the store.
     */
    boolean isAuthenticated = false;
    /**
     * Poll interval in milliseconds: 10000 gives one tick every 10 seconds, and the first tick
     * comes 10 seconds after startApiManager.
     */
    long delayTime =  10000;
    AlnoliaDeviceInfo mDeviceInfo;

    AlnoliaEventApiManager(Context context, AlnoliaEventSharePrefrence alnoliaEventSharePrefrence, AlnoliaLogger logger, AlnoliaEventConfig config, AlnoliaDeviceInfo deviceInfo) {
        this.mContext = context;
        this.mAlnoliaEventSharePrefrence = alnoliaEventSharePrefrence;
        this.mLogger = logger;
        this.mConfig = config;
        this.mDeviceInfo = deviceInfo;
        // Runs after every field is assigned, because it reads the config, store and device info.
        // It may start a network request from inside the constructor.
        checkIfNeedToFetchCredentials();
    }

    public void validateCredentials(String value) {

        // Only a string mismatch with the version supplied by the game triggers a fetch. An equal
        // version leaves the current endpoint and polling untouched.
        String existingCredentialVersion = mConfig.getCredentialVersion();
        mLogger.debug("Validating Credentials existing version " + " and version arre " + existingCredentialVersion +"  " +value );
        if(!existingCredentialVersion.equals(value)){
            mLogger.debug("Fetching credentials on different version of Config received from game");
           fetchCredentials();
        }
    }

    public void checkIfNeedToFetchCredentials(){
        // The saved configuration and version are both keyed by the current environment, so
        // switching environments ignores the other environment's cached entry.
        String savedConfigurations = mAlnoliaEventSharePrefrence.getSDKConfigurations(mConfig.getEnvironment());
        String version  = mAlnoliaEventSharePrefrence.getSDKCredentialVersion(mConfig.getEnvironment());
        mLogger.debug("Fetching saved Data" + savedConfigurations + version  );
        JSONObject jsonObject;
        try {
            JSONArray  jsonArray = new JSONArray(savedConfigurations);
            // Only an array of exactly one object is reused. Any other length, or text that fails
            // to parse as a JSON array, leads to fetchCredentials through the else branch or the
            // catch.
            if(jsonArray.length() == 1 ) {
                jsonObject = jsonArray.getJSONObject(0);
                String url = (String) jsonObject.get("endpoint");
                String appId = (String) jsonObject.get("appid");
                String timeOut  = (String) jsonObject.get("timeout");
                long timeCheck = mDeviceInfo.getCurrentTimeMillis();
                // Saved configuration has expired, so request it again
                if(Long.parseLong(timeOut) < timeCheck) {
                    mLogger.debug("Calling API data" + timeOut +" " + timeCheck);
                    fetchCredentials();
                } else {
                    mLogger.debug("Saving API data" + timeOut +" " + timeCheck);
                    // The reuse path restores the saved credential version together with the
                    // endpoint, then asks the server only for the client IP, because
                    // saveSdkConfigurations is never given the IP.
                    setSDKConfigurationsAndAuthenticate(url, appId, version);
                    fetchClientIp();
                }
            } else {
                mLogger.debug("Calling API due to unavailability of data");
                fetchCredentials();
            }
        } catch (JSONException e) {
            mLogger.debug("Calling API due to exception");
            fetchCredentials();
            e.printStackTrace();
        }
    }

    /**
     * Applies credentials and starts polling. Each call replaces the poll runnable with a new one.
     */
    void setSDKConfigurationsAndAuthenticate(String  endpoint, String appId, String version) {
        mConfig.setEventEndPoint(endpoint);
        mConfig.setAppId(appId);
        mConfig.setCredentialVersion(version);
        // Both the persisted flag and the in-memory flag are set; sendEventsToServer checks only
        // the in-memory one.
        mAlnoliaEventSharePrefrence.setAppAuthenticated(true);
        isAuthenticated = true;
        startApiManager();
    }

    void setClientIpAddress(String clientIP){
        mConfig.setClientIp(clientIP);
    }

    /**
     * Posts a signed, compressed request for endpoint, app id, refresh time, version and client
     * IP. On success it persists them per environment and applies them to the live config.
     */
    public void fetchCredentials(){
        mLogger.debug("AlnoliaEventApiManager::fetchCredentials:: API for getting SDK config. is being Called" );
        String environment = mConfig.getEnvironment();
        String timeStamp = String.valueOf(mDeviceInfo.getCurrentTimeMillis());
        String packageName = mContext.getPackageName();
        // The hash covers the package name plus this timestamp string, and the same string is
        // passed to createCredentialUrlConnection, so both must come from this one clock reading.
        String encryptionHash = mDeviceInfo.calculateMD5Hash(packageName+timeStamp);
        String endPointURL = mContext.getResources().getString(R.string.credentialProductionUrl);
        String appVersion =  AlnoliaUtils.getStringWithoutSpecialCharacters(mDeviceInfo.getAppVersionName(mContext));
        String platform = mContext.getResources().getString(R.string.Platform);
        // Only the exact string "staging" selects the staging URL; every other value keeps the
        // production URL.
        if(mConfig.getConfigApiEnvironment().equals("staging")){
            endPointURL =  mContext.getResources().getString(R.string.credentialStagingUrl);
        }

        JSONObject body = new JSONObject();
        try {
            body.put("environment", environment);
            body.put("app_ver", appVersion);
            body.put("plat", platform);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        mLogger.debug("AlnoliaEventApiManager::fetchCredentials ===> credential Body" + body.toString());
        String credentialBody = body.toString();
        // execute receives the URL and the uncompressed body, while addData carries the compressed
        // bytes.
        String[] urlArray = {endPointURL, credentialBody};
        EventNetworkRequest eventNetworkRequest = new EventNetworkRequest(mLogger);
        eventNetworkRequest.setUrl(endPointURL);
        eventNetworkRequest.createCredentialUrlConnection(packageName, timeStamp,encryptionHash);
        try {
            eventNetworkRequest.addData(mDeviceInfo.compress(credentialBody));
        } catch (IOException ex) {
        }
        eventNetworkRequest.addEventNotifyTaskListener(new AlnoliaEventSdkListener() {
            @Override
            public void onEventSuccess(String response) {
                String applicationId;
                String url;
                String refreshTimeOut;
                String Environment;
                String version;
                String clientIP;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    url = (String) jsonObj.get("endPoint");
                    applicationId=  (String) jsonObj.get("appid");
                    // refresh_time, version and client_ip go through String.valueOf, so numeric
                    // JSON values are accepted; endPoint and appid are cast, so they must be JSON
                    // strings.
                    refreshTimeOut= String.valueOf(jsonObj.get("refresh_time"));
                    Environment = mConfig.getEnvironment();
                    version = String.valueOf(jsonObj.get("version"));
                    clientIP =  String.valueOf(jsonObj.get("client_ip"));
                    // Persisting before applying lets the next launch reuse this entry through
                    // checkIfNeedToFetchCredentials until its timeout passes.
                    mAlnoliaEventSharePrefrence.saveSdkConfigurations(url, applicationId, refreshTimeOut, Environment);
                    mAlnoliaEventSharePrefrence.saveSDKCredentialVersion(version, Environment);
                    setSDKConfigurationsAndAuthenticate(url, applicationId, version);
                    setClientIpAddress(clientIP);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onEventError(String errorMessage) {

            }
        });

        eventNetworkRequest.execute(urlArray);
    }

    /**
     * Builds the same signed request as fetchCredentials, with getip set to true. Only client_ip
     * is read from the response, so the saved endpoint and version are left unchanged.
     */
    private void fetchClientIp(){
        mLogger.debug("AlnoliaEventApiManager::fetchClientIp:: API for getting IP is being Called");
        String environment = mConfig.getEnvironment();
        String timeStamp = String.valueOf(mDeviceInfo.getCurrentTimeMillis());
        String packageName = mContext.getPackageName();
        String encryptionHash = mDeviceInfo.calculateMD5Hash(packageName+timeStamp);
        String endPointURL = mContext.getResources().getString(R.string.credentialProductionUrl);
        String appVersion =  AlnoliaUtils.getStringWithoutSpecialCharacters(mDeviceInfo.getAppVersionName(mContext));
        String platform = mContext.getResources().getString(R.string.Platform);

        if(mConfig.getConfigApiEnvironment().equals("staging")){
            endPointURL =  mContext.getResources().getString(R.string.credentialStagingUrl);
        }

        JSONObject body = new JSONObject();
        try {
            body.put("environment", environment);
            body.put("app_ver", appVersion);
            body.put("plat", platform);
            body.put("getip",true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        String credentialBody = body.toString();
        String[] urlArray = {endPointURL, credentialBody};
        EventNetworkRequest eventNetworkRequest = new EventNetworkRequest(mLogger);
        eventNetworkRequest.setUrl(endPointURL);
        eventNetworkRequest.createCredentialUrlConnection(packageName, timeStamp,encryptionHash);
        try {
            eventNetworkRequest.addData(mDeviceInfo.compress(credentialBody));
        } catch (IOException ex) {
        }
        eventNetworkRequest.addEventNotifyTaskListener(new AlnoliaEventSdkListener() {
            @Override
            public void onEventSuccess(String response) {
                String clientIP;
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    clientIP =  String.valueOf(jsonObj.get("client_ip"));
                    setClientIpAddress(clientIP);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void onEventError(String errorMessage) {

            }
        });

        eventNetworkRequest.execute(urlArray);
    }

    /**
     * Each tick sends non-real-time events first, then real-time, and then re-posts the current
     * runnable field. A restart removes the pending callback first, so only one poll runs.
     */
    private void startApiManager(){
        mLogger.debug(AlnoliaConstant.TAG, "ApiManager started");
        handler.removeCallbacks(runnable);
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each queue gets at most one batch per tick. A longer queue drains over several
                // ticks unless logEvent's size threshold sends sooner.
                if (mAlnoliaEventSharePrefrence.getAllEventsList(false).length() > 0) {
                    sendEventsToServer(false);
                }

                if (mAlnoliaEventSharePrefrence.getAllEventsList(true).length() > 0) {
                    sendEventsToServer(true);
                }

                handler.postDelayed(runnable, delayTime);
            }
        };
        handler.postDelayed(runnable, delayTime);
    }

    public void sendEventsToServer(final boolean isRealTime) {
        // Without authentication or a network connection the events just wait for a later tick;
        // nothing is removed from the store.
        if (isAuthenticated && NetworkStatus.isNetworkConnected(mContext)) {
            String endPointURL = mConfig.getEventUrl();
            int patch_size;

            // Real-time batches take getPatchSize(true), and the other queue takes
            // getRealTimeMaxPatchSize().
            if (isRealTime)
                patch_size = AlnoliaConstant.getPatchSize(isRealTime);
            else
                patch_size = AlnoliaConstant.getRealTimeMaxPatchSize();

            // The size is capped at the queue length. With 3 stored events and a batch size of 10,
            // patch_size becomes 3, so exactly those 3 are serialized and then deleted.
            if (mAlnoliaEventSharePrefrence.getAllEventsList(isRealTime).length() < patch_size) {
                patch_size = mAlnoliaEventSharePrefrence.getAllEventsList(isRealTime).length();
            }
            final String data = mAlnoliaEventSharePrefrence.getJsonArrayStringOfElements(patch_size, isRealTime);
            mLogger.debug("SendEventsToServer   size of data is " +patch_size + "and sendEventsToServer " + data);
            // The batch leaves the store here, before the request runs, and goes back to the front
            // of its queue if the request fails.
            mAlnoliaEventSharePrefrence.deleteEvent(patch_size, isRealTime);

            String[] urlArray = {endPointURL, data};
            EventNetworkRequest eventNetworkRequest = new EventNetworkRequest(mLogger);
            eventNetworkRequest.setUrl(endPointURL);
            eventNetworkRequest.createEventUrlConnection(mConfig.getApiKey(), mConfig.getAppId());
            try {
                eventNetworkRequest.addData(mDeviceInfo.compress(data));
            } catch (IOException ex) {
            }
            eventNetworkRequest.addEventNotifyTaskListener(new AlnoliaEventSdkListener() {
                @Override
                public void onEventSuccess(String response) {
                    // A success only logs, because the batch was already deleted from the store
                    // before the request.
                    mLogger.debug(isRealTime + " Event sent Successfully ");
                }

                @Override
                public void onEventError(String errorMessage) {
                    mAlnoliaEventSharePrefrence.restoreEvents(data, isRealTime);
                }
            });
            eventNetworkRequest.execute(urlArray);
        }

    }

    /**
     * Deletes size events from the queue, then sends another batch only when the store's counting
     * semaphore for that queue is positive and events remain.
     */
    void processResponse(int size, boolean isRealTime) {
        mAlnoliaEventSharePrefrence.deleteEvent(size, isRealTime);
        int semaphore = mAlnoliaEventSharePrefrence.getCountingSemaphore(isRealTime);

        if (semaphore > 0) {

            if (mAlnoliaEventSharePrefrence.getAllEventsList(isRealTime).length() > 0) {
                sendEventsToServer(isRealTime);
            }
        }
    }

    void startAuthentication() {
        // Authenticates through the auth URL with user name, password, app id and API key. Only a
        // success response marks the manager authenticated and starts polling; an error leaves it
        // unauthenticated.
        String endPointURL = mContext.getResources().getString(R.string.authUrl);
        AlnoliaEventManager.getInstance().mLogger.debug("authentication Start");
        String[] urlArray = {endPointURL};
        EventNetworkRequest eventNetworkRequest = new EventNetworkRequest(mLogger);
        eventNetworkRequest.setUrl(endPointURL);
        eventNetworkRequest.createAuthUrlConnection(mConfig.getUserName(),mConfig.getPassword(),mConfig.getAppId(),mConfig.getApiKey());
        eventNetworkRequest.addEventNotifyTaskListener(new AlnoliaEventSdkListener() {
            @Override
            public void onEventSuccess(String response) {
                isAuthenticated = true;
                mAlnoliaEventSharePrefrence.setAppAuthenticated(true);
                startApiManager();
            }

            @Override
            public void onEventError(String errorMessage) {

            }
        });
        eventNetworkRequest.execute(urlArray);
    }

    public void authenticate() {
        mAlnoliaEventSharePrefrence.isAppAuthenticated();
        // Marks the manager authenticated with no network request and starts the poll loop on
        // whatever endpoint the config already holds.
        this.isAuthenticated = true;
        startApiManager();
    }
}
