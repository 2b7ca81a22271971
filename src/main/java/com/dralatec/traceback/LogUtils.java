/*
 * Static wrappers over android.util.Log; the private constructor means the class is never
 * instantiated.
 */
package com.dralatec.traceback;

import android.util.Log;

/**
 * The SDK's log lines, over {@link android.util.Log}. Debug lines show only when {@link #logDebug} is set;
 * the Ext* lines are meant for the app's developer and always show.
 */
public final class LogUtils {
    /**
     * A public mutable static with no synchronization, read on every debug call from any thread.
     */
    public static boolean logDebug = false;

    private LogUtils() {
    }

    public static void LogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogError(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /**
     * Callers build msg before the call, so the cost of the concatenation is paid even when debug
     * logging is off.
     */
    public static void LogDebug(String tag, String msg) {
        if (logDebug) {
            Log.d(tag, msg);
        }
    }

    /**
     * msg and detail are joined only when debug logging is on, which keeps this overload cheaper
     * when it is off.
     */
    public static void LogDebug(String tag, String msg, Object detail) {
        if (logDebug) {
            Log.d(tag, msg + detail);
        }
    }

    public static void LogWarning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void ExtLogError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void ExtLogInfo(String tag, String msg) {
        Log.i(tag, msg);
    }
}
