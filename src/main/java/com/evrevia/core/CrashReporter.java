/*
 * Routes diagnostic logging, exception reports and key/value tags to one pluggable Bridge held by
 * a lazily created singleton. Callers may log without a bridge: every forwarding method skips the
 * bridge when it is null, and only the stack trace printing in logException still runs.
 */
package com.evrevia.core;

public class CrashReporter {
    private static CrashReporter mInstance;

    private Bridge mBridge;
    private boolean mPrintStackTrace;

    public interface Bridge {
        void setBool(String key, boolean value);
        void setString(String key, String value);
        void log(String key);
        void logException(Exception e);
    }

    /**
     * Settings apply only on the first call; later calls return the existing instance and ignore
     * both arguments.
     */
    public static CrashReporter initialize(Bridge bridge, boolean printStackTrace) {
        if (mInstance == null) {
            mInstance = new CrashReporter();
            mInstance.mBridge = bridge;
            mInstance.mPrintStackTrace = printStackTrace;
        }
        return mInstance;
    }

    /**
     * Calling this before initialize fixes a bridgeless, stack-printing instance that a later
     * initialize cannot replace.
     */
    public static CrashReporter getInstance() {
        if (mInstance == null) {
            initialize(null, true);
        }
        return mInstance;
    }

    private CrashReporter() {
    }

    /**
     * Prefixes the object's canonical class name and ": " before the message.
     */
    public void log(Object object, String message) {
        log(object.getClass().getCanonicalName()+ ": " + message);
    }

    public void log(String key, String message) {
        log(key + ": " + message);
    }

    public void log(String message) {
        if (mBridge != null) {
            mBridge.log(message);
        }
    }

    public void logException(Exception e) {
        if (mPrintStackTrace) {
            e.printStackTrace();
        }
        if (mBridge != null) {
            mBridge.logException(e);
        }
    }

    /**
     * Keys join the class name and key with a bare colon, unlike the ": " separator used by log.
     */
    public void setString(Object object, String key, String value) {
        if (mBridge != null) {
            mBridge.setString(object.getClass().getCanonicalName() + ":" + key, value);
        }
    }

    public void setBool(Object object, String key, boolean value) {
        if (mBridge != null) {
            mBridge.setBool(object.getClass().getCanonicalName() + ":" + key, value);
        }
    }
}
