/*
 * Sends one report. It resets the connector manager's states, sets it to the session manager's
 * current session id, then asks the async store for a stored value and passes the result to
 * LogSendCallback, which builds, submits and optionally flushes the report. The final fields are
 * the inputs that callback reads back through its owner.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class SendLogTask extends SafeRunnable {
    final DralatecTracebackImpl tracker;
    /**
     * hasUserId decides whether any user id goes into the report; userId is that value, with a
     * fallback when it is null.
     */
    final boolean hasUserId;
    final String userId;
    /**
     * When true, ad config is flushed right after the report is submitted.
     */
    final boolean flush;

    SendLogTask(DralatecTracebackImpl tracker, boolean hasUserId, String userId, boolean flush) {
        this.tracker = tracker;
        this.hasUserId = hasUserId;
        this.userId = userId;
        this.flush = flush;
    }

    @Override
    public final void safeRun() {
        DralatecTracebackImpl.getConnectorManager(tracker).resetStates();
        DralatecTracebackImpl.getConnectorManager(tracker).setConfig(DralatecTracebackImpl.getSessionManager(tracker).getSessionId());
        DralatecTracebackImpl.getAsyncStore(tracker).getPlainAsync(decodeString(null, null, 127, "").intern(), new LogSendCallback(this));
    }

    private static int shift = 155;
    private static char[] table = {};
    private static boolean useForward = true;
    private static boolean useBytes = true;

    /**
     * Casts the Throwable to an unchecked type parameter and throws it, so checked exceptions
     * escape without being declared; it never returns, so callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    // Decodes an obfuscated string by reverse table lookup.
    private static String decodeString(String substitutions, int[] bytes, int base, String input) {
        try {
            byte[] rawBytes = input == null ? null : input.getBytes("ISO-8859-1");
            char[] src = substitutions != null ? substitutions.toCharArray() : null;
            char[] dst = table;
            int key = shift;
            // With useBytes set, only this branch runs: input bytes in ISO-8859-1 are read back to
            // front, base is added to each signed byte to index the table, and shift is subtracted
            // from the entry.
            if (useBytes) {
                int length = rawBytes.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    out[i] = (char) (dst[rawBytes[length - 1 - i] + base] - key);
                }
                return new String(out);
            }
            if (useForward) {
                int length = src.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    out[i] = (char) (dst[src[length - 1 - i] - base] - key);
                }
                return new String(out);
            } else {
                int length = bytes.length;
                char[] out = new char[length];
                for (int i = 0; i < length; i++) {
                    out[i] = (char) (dst[bytes[length - 1 - i] - base] - key);
                }
                return new String(out);
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }
}
