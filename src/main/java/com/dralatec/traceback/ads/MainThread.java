package com.dralatec.traceback.ads;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

/**
 * A thread handler that allows running methods on the Android main thread or on a worker thread.
 */
public final class MainThread {

    private static Handler mainHandler;
    private static Handler workerHandler;

    static {
        initDecodeTables();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Runs the given runnable on the main thread. If called on the main thread, we also call run
     * immediately.
     *
     * @param runnable The runnable to be run.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Posts the given runnable to be run on the UI thread, but doesn't call it immediately if
     * currently on the UI thread.
     *
     * @param runnable The runnable to be run.
     */
    public static void postToMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Posts the given runnable to be run on the main thread after the specified delay.
     *
     * @param runnable The runnable to be run.
     * @param delayMs  The delay in milliseconds to run after.
     */
    public static void runOnMainThreadDelayed(SafeRunnable runnable, long delayMs) {
        mainHandler.postDelayed(runnable, delayMs);
    }

    /**
     * Posts the runnable to the worker thread, but does not call it immediately if called on
     * the worker thread.
     *
     * @param runnable The runnable to be run on the worker thread.
     */
    public static void postToWorker(Runnable runnable) {
        getWorkerHandler().post(runnable);
    }

    /**
     * Runs the runnable after the specified delay on the worker thread.
     *
     * @param runnable The runnable to be run on the worker thread.
     * @param delayMs  The delay in milliseconds to run after.
     */
    public static void postToWorkerDelayed(Runnable runnable, long delayMs) {
        getWorkerHandler().postDelayed(runnable, delayMs);
    }

    private synchronized static Handler getWorkerHandler() {
        if (workerHandler == null) {
            HandlerThread workerThread = new HandlerThread((decodeString(null, null, 127, "").intern()));
            workerThread.start();

            workerHandler = new Handler(workerThread.getLooper());
        }
        return workerHandler;
    }

    // Decodes from the reversed bytes, chars or codes, each looked up in the table and shifted back.
    private static String decodeString(int[] codes, String text, int offset, String encoded) {
        try {
            byte[] bytes = encoded != null ? encoded.getBytes("ISO-8859-1") : null;
            char[] textChars = text != null ? text.toCharArray() : null;
            char[] table = charTable;
            int shift = charShift;
            char[] decoded;
            if (decodeFromBytes) {
                int length = bytes.length;
                decoded = new char[length];
                for (int idx = 0; idx < length; idx++) {
                    decoded[idx] = (char) (table[bytes[length - 1 - idx] + offset] - shift);
                }
            } else if (decodeFromChars) {
                int length = textChars.length;
                decoded = new char[length];
                for (int idx = 0; idx < length; idx++) {
                    decoded[idx] = (char) (table[textChars[length - 1 - idx] - offset] - shift);
                }
            } else {
                int length = codes.length;
                decoded = new char[length];
                for (int idx = 0; idx < length; idx++) {
                    decoded[idx] = (char) (table[codes[length - 1 - idx] - offset] - shift);
                }
            }
            return new String(decoded);
        } catch (Throwable t) {
            throw sneakyRethrow(t);
        }
    }

    private static char[] charTable;

    private static boolean decodeFromBytes;
    private static boolean decodeFromChars;
    private static int charShift;

    static void initDecodeTables() {
        charShift = 183;
        charTable = new char[]{};
        decodeFromChars = true;
        decodeFromBytes = true;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        throw (T) t;
    }
}
