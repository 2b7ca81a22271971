/*
 * Passes attribution parameters to the listener, together with a decoded label and the AppsFlyer
 * device ID, then marks the owner as reported. The label comes from decode, which maps each input
 * unit, read from last to first, through the alphabet table, offset by the shift and then reduced
 * by baseOffset. Because decodeBytes is true, decode takes its byte branch.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

import java.nio.charset.StandardCharsets;
import java.util.Map;

final class SendDataTask extends SafeRunnable {
    private static int tickA = 0;
    private static int tickB = 1;
    private static int baseOffset = 283;
    private static char[] alphabet = {'\u017c', '\u0181'};
    private static boolean decodeChars = true;
    private static boolean decodeBytes = true;
    private AppsFlyerAttribution owner;
    private AttributionListener callback;
    private Map params;
    private Context context;

    SendDataTask(AppsFlyerAttribution owner, AttributionListener callback, Map params, Context context) {
        this.owner = owner;
        this.callback = callback;
        this.params = params;
        this.context = context;
    }

    @Override
    public final void safeRun() throws Exception {
        int i = tickA + 81;
        tickB = i % 128;
        // The parity of tickA + 81 picks the shift given to decode, 20 or 127; otherwise the two
        // branches are the same.
        if (i % 2 == 0) {
            callback.report(decode(null, 20, null, "").intern(), params, AppsFlyerAttribution.lookupAppsFlyerUid(context));
            // Runs only after report returns, so if report throws, this task does not set the
            // reported flag.
            AppsFlyerAttribution.markReported(owner);
        } else {
            callback.report(decode(null, 127, null, "").intern(), params, AppsFlyerAttribution.lookupAppsFlyerUid(context));
            AppsFlyerAttribution.markReported(owner);
        }
    }

    /**
     * With decodeBytes set, raw is read as ISO-8859-1 bytes, one per char below 256. Output char k
     * is table[bytes[length - 1 - k] + shift] - base, so the output is reversed relative to the
     * input. Every index byte + shift must fall inside the table.
     */
    private static String decode(int[] codes, int shift, String text, String raw) {
        byte[] bytes = raw != null ? raw.getBytes(StandardCharsets.ISO_8859_1) : null;
        char[] textChars = null;
        if (text != null) {
            textChars = text.toCharArray();
            int j = tickA + 113;
            tickB = j % 128;
        }
        char[] table = alphabet;
        int base = baseOffset;
        String result;
        if (decodeBytes) {
            int length = bytes.length;
            char[] out = new char[length];
            for (int k = 0; k < length; k++) {
                out[k] = (char) (table[bytes[length - 1 - k] + shift] - base);
            }
            result = new String(out);
        } else if (!decodeChars) {
            int length = codes.length;
            char[] out = new char[length];
            int j = tickB + 13;
            tickA = j % 128;
            int k = 0;
            while (k < length) {
                int m = tickB + 19;
                tickA = m % 128;
                if (m % 2 == 0) {
                    out[k] = (char) (table[codes[length - 1 - k] - shift] - base);
                    k++;
                } else {
                    out[k] = (char) (table[codes[(length >> 1) + k] - shift] << base);
                    k += 43;
                }
            }
            result = new String(out);
        } else {
            int length = textChars.length;
            char[] out = new char[length];
            for (int k = 0; k < length; k++) {
                out[k] = (char) (table[textChars[length - 1 - k] - shift] - base);
            }
            result = new String(out);
        }
        return result;
    }
}
