/*
 * Finishes a SendLogTask once the async store returns its stored value. An empty result marks a
 * new session and writes a value back. It then builds a report from the owner's user id, the
 * tracker's reporter, connector manager, context and settings, submits it to ad config, and
 * flushes when the task asked to.
 */
package com.dralatec.traceback.ads;

import android.text.TextUtils;

final class LogSendCallback implements AsyncStore.StringCallback {
    private SendLogTask owner;

    LogSendCallback(SendLogTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(String sessionId) {
        // TextUtils.isEmpty is true for null and for zero length, so either one marks a new
        // session.
        boolean isNewSession = TextUtils.isEmpty(sessionId);
        if (isNewSession) {
            DralatecTracebackImpl.getAsyncStore(owner.tracker).putPlainAsync(decodeString("").intern(), decodeString("").intern());
        }

        // The user id is null when the owner has none; if it has one but the value is null, a
        // fixed decoded fallback is sent.
        DralatecTracebackImpl.getAdConfig(owner.tracker).submit(decodeString("").intern(), ReportBuilder.buildReport(owner.hasUserId ? (owner.userId != null ? owner.userId : decodeString("").intern()) : null, DralatecTracebackImpl.getReporter(owner.tracker), DralatecTracebackImpl.getConnectorManager(owner.tracker), new AppPackageHelper(DralatecTracebackImpl.getContext(owner.tracker)), DralatecTracebackImpl.getContext(owner.tracker), isNewSession, DralatecTracebackImpl.getSettings(owner.tracker)));
        if (owner.flush) {
            DralatecTracebackImpl.getAdConfig(owner.tracker).flush();
        }
    }

    private static char keyD = '\ub4b7';
    private static char keyB = '\u4ab2';
    private static char keyC = '\u928f';
    private static char keyA = '\u77ff';

    // Decodes an obfuscated string: two-char blocks are decrypted, the first char holds the length.
    private static String decodeString(String str) {
        char[] data = str != null ? str.toCharArray() : null;
        if (data.length == 0) return "";
        char[] result = new char[data.length];
        char[] pair = new char[2];
        // Input length must be even because each pass reads data[i+1]; the first decoded char
        // gives how many following chars form the result.
        for (int i = 0; i < data.length; i += 2) {
            pair[0] = data[i];
            pair[1] = data[i + 1];
            BlockCipher.decrypt16(pair, keyA, keyB, keyC, keyD);
            result[i] = pair[0];
            result[i + 1] = pair[1];
        }
        return new String(result, 1, result[0]);
    }
}
