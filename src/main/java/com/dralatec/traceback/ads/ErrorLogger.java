/*
 * Routes error reports to the local log through LogUtils and to an EventDispatcher registered with
 * setDispatcher. Each reporting method reads a line number from a fixed depth of the current
 * stack, writes log lines, then passes tag, message, a detail string and error text to the
 * dispatcher. The dispatcher is held only weakly, so before setDispatcher runs or after the
 * dispatcher is collected, events are dropped while local logging still happens. The reporting
 * methods swallow any Throwable, so a failure here does not reach the caller.
 */
package com.dralatec.traceback.ads;

import android.text.TextUtils;
import android.util.Log;

import com.dralatec.traceback.LogUtils;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public final class ErrorLogger {

    /**
     * Weak, so this class does not keep the dispatcher alive; while it is null, the
     * NullPointerException in dispatch or reportError is caught and the event is dropped.
     */
    private static WeakReference<EventDispatcher> dispatcherRef;
    /**
     * Key passed to cipherBlock; decode clones it on each call, so this shared array is never the
     * one handed over.
     */
    private static int[] cipherKey = {};

    public static void setDispatcher(EventDispatcher dispatcher) {
        dispatcherRef = new WeakReference<>(dispatcher);
    }

    /**
     * Follows getCause links to the innermost throwable; a throwable without a cause is returned
     * unchanged, and null input throws NullPointerException.
     */
    public static Throwable getRootCause(Throwable throwable) {
        Throwable cause = throwable;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        return cause;
    }

    public static void logError(String tag, String message, Throwable throwable, boolean remote) {
        try {
            logErrorInternal(tag, message, throwable, remote, false);
        } catch (Throwable ignored) {
        }
    }

    public static void logErrorInternal(String tag, String message, Throwable throwable, boolean remote, boolean remoteEvent) {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // Index 4 takes a fixed count of frames from the top of the stack, so the line is
            // right only when reached through logError or an equally deep path; a shorter stack
            // throws, and the whole report is dropped.
            int lineNumber = stackTraceElements[4].getLineNumber();

            if (remote) {
                LogUtils.ExtLogError(tag, message);
                if (throwable != null) {
                    LogUtils.LogError(tag, decode(new int[]{}, 8).intern(), throwable);
                }
            } else {
                LogUtils.LogError(tag, decode(new int[]{}, 19).intern() + lineNumber);
                LogUtils.LogError(tag, message, throwable);
            }

            // remoteEvent, not remote, becomes the dispatcher's flag; logEnabled false keeps
            // dispatch from logging again.
            dispatch(tag, message, decode(new int[]{}, 10).intern() + lineNumber, lineNumber, throwable, null, false, remoteEvent);
        } catch (Throwable ignored) {
        }
    }

    public static void logWithJson(String tag, String message, String json, Throwable throwable, JSONObject traceError) {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            // Index 5 reaches one frame further up than the other reporting methods.
            int lineNumber = stackTraceElements[5].getLineNumber();

            dispatch(tag, message, json, lineNumber, throwable, traceError, true, false);
        } catch (Throwable ignored) {
        }
    }

    public static void logMessage(String tag, String message, String json, Throwable throwable) {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            int lineNumber = stackTraceElements[4].getLineNumber();

            dispatch(tag, message, json, lineNumber, throwable, null, false, false);
        } catch (Throwable ignored) {
        }
    }


    private static void dispatch(String tag, String message, String json, int lineNumber, Throwable throwable, JSONObject traceError, boolean logEnabled, boolean remote) {
        try {
            // Only logWithJson passes true: the line number is appended to json, logged between
            // two fixed pieces, and the longer string replaces json in the event.
            if (logEnabled) {
                String atLine = decode(new int[]{}, 1).intern() + lineNumber;
                String tracebackMessage = json + atLine;
                LogUtils.LogError(tag, decode(new int[]{}, 11).intern() + tracebackMessage + decode(new int[]{}, 13).intern());
                LogUtils.LogError(tag, message, throwable);
                json = tracebackMessage;
            }

            EventDispatcher dispatcher = dispatcherRef.get();
            if (dispatcher != null) {
                // Log.getStackTraceString gives an empty string for a null throwable, so events
                // without one are still sent.
                dispatcher.sendEvent(tag, message, json, Log.getStackTraceString(throwable), traceError, remote);
            }
        } catch (Throwable ignored) {
        }
    }

    public static void reportError(String tag, String message, String json, String exception) {
        try {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            int lineNumber = stackTraceElements[4].getLineNumber();

            // Null or empty json ends the call before any logging or event.
            if (TextUtils.isEmpty(json)) {
                return;
            }
            String jsonWithLine = json + decode(new int[]{}, 1).intern() + lineNumber;
            LogUtils.LogError(tag, decode(new int[]{}, 11).intern() + jsonWithLine + decode(new int[]{}, 13).intern());
            LogUtils.LogError(tag, message + (exception == null ? "" : decode(new int[]{}, 1).intern() + exception));
            EventDispatcher dispatcher = dispatcherRef.get();
            if (dispatcher != null) {
                dispatcher.logEvent(tag, message, jsonWithLine, exception);
            }
        } catch (Throwable ignored) {
        }
    }

    // Decodes an encrypted string constant, two ints (four chars) per block.
    private static String decode(int[] data, int length) {
        if (data.length == 0) return "";
        char[] block = new char[4];
        // Each int holds two 16-bit chars, high half first, so n ints give 2n chars; for example,
        // four ints fill eight chars, and a length of 5 keeps the first five.
        char[] decoded = new char[data.length << 1];
        int[] key = cipherKey.clone();
        // Each step reads i and i+1, so data must hold an even number of ints.
        for (int i = 0; i < data.length; i += 2) {
            block[0] = (char) (data[i] >> 16);
            block[1] = (char) data[i];
            block[2] = (char) (data[i + 1] >> 16);
            block[3] = (char) data[i + 1];
            // cipherBlock rewrites the four chars in place before they are copied out.
            BlowfishCipher.cipherBlock(block, key, false);
            decoded[i << 1] = block[0];
            decoded[(i << 1) + 1] = block[1];
            decoded[(i << 1) + 2] = block[2];
            decoded[(i << 1) + 3] = block[3];
        }
        return new String(decoded, 0, length);
    }
}
