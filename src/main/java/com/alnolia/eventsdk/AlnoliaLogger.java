package com.alnolia.eventsdk;

import android.util.Log;

/**
 * Writes through android.util.Log under its tag. Nothing is written while logging is off, and a
 * message shows only when its level is at least the set level.
 */
class AlnoliaLogger {

    static final int DEBUG = 1;
    static final int INFO = 2;
    static final int ERROR = 3;

    private final String mTag;
    private int mLogLevel = DEBUG;
    private boolean mEnableLogging = false;

    private AlnoliaLogger(String tag) {
        mTag = tag;
    }

    public static AlnoliaLogger getLogger(String tag) {
        return new AlnoliaLogger(tag);
    }

    public void setLogLevel(int logLevel) {
        mLogLevel = logLevel;
    }

    public void setEnableLogging(boolean enableLogging) {
        mEnableLogging = enableLogging;
    }

    private boolean isLoggable(int level) {
        return mEnableLogging && level >= mLogLevel;
    }

    public void debug(String message) {
        debug(mTag, message);
    }

    public void debug(String tag, String message) {
        if (isLoggable(DEBUG))
            Log.d(tag, message);
    }

    public void debug(String message, int value) {
        debug(mTag, message + value);
    }

    public void info(String message) {
        if (isLoggable(INFO))
            Log.i(mTag, message);
    }

    public void error(String message) {
        if (isLoggable(ERROR))
            Log.e(mTag, message);
    }
}
