/*
 * Holds the init settings, which are fixed, and the credential and user fields, which change
 * through setters after a fetch or a game call. Objects holding the same instance, such as the
 * device-info class, see each setter's value at once. Apart from the API key and environment, each
 * field starts empty, null or at a default.
 */
package com.alnolia.eventsdk;

/**
 * Settings given at init (API key and environment) and the credentials fetched for them.
 * "staging" selects the staging credential URL and storage keys; any other environment is
 * production.
 */
class AlnoliaEventConfig {

    private final String mApiKey;
    private final String mEnvironment;
    /**
     * Null until set, unlike the ip, credential version and user id, which start empty.
     */
    private String mAppId;
    private String mEventEndPoint;
    /**
     * Starts empty so device info can put it before any credentials arrive.
     */
    private String mClientIp = "";
    private String mCredentialVersion = "";
    /**
     * Starts empty, so events built before a user id is set carry an empty one; PluginJobsTest
     * expects gocid to be empty then.
     */
    private String mUserId = "";
    private String mUserName;
    private String mPassword;
    /**
     * Same defaults as the logger's own fields: DEBUG level with logging off.
     */
    private int mLogLevel = AlnoliaLogger.DEBUG;
    private boolean mEnableLogging = false;

    AlnoliaEventConfig(String apiKey, String environment) {
        mApiKey = apiKey;
        mEnvironment = environment;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public String getEnvironment() {
        return mEnvironment;
    }

    /**
     * Returns the same value as getEnvironment.
     */
    public String getConfigApiEnvironment() {
        return mEnvironment;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getEventUrl() {
        return mEventEndPoint;
    }

    public void setEventEndPoint(String eventEndPoint) {
        mEventEndPoint = eventEndPoint;
    }

    public String getClientIp() {
        return mClientIp;
    }

    public void setClientIp(String clientIp) {
        mClientIp = clientIp;
    }

    public String getCredentialVersion() {
        return mCredentialVersion;
    }

    public void setCredentialVersion(String credentialVersion) {
        mCredentialVersion = credentialVersion;
    }

    public String getUserId() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public int getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public boolean getEnableLogging() {
        return mEnableLogging;
    }

    public void setEnableLogging(boolean enableLogging) {
        mEnableLogging = enableLogging;
    }
}
