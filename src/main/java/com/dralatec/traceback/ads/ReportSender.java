/*
 * Delivers an Adjust attribution to an AttributionListener as a single report. The report holds a
 * fixed event name, the attribution's String fields from AttributionFetcher.toStringMap, and the
 * id from AttributionFetcher.getAdid, which is null when that lookup fails. AttributionFetcher
 * posts it to the main thread once attribution is available.
 */
package com.dralatec.traceback.ads;

import com.adjust.sdk.AdjustAttribution;
import com.dralatec.traceback.SafeRunnable;

final class ReportSender extends SafeRunnable {

    ReportSender(AttributionFetcher fetcher, AttributionListener listener, AdjustAttribution attribution) {

        this.fetcher = fetcher;
        this.listener = listener;
        this.attribution = attribution;
    }

    @Override
    public final void safeRun() throws Exception {
        listener.report(decryptString(new int[]{-1972887554, -976004496}, 2).intern(),
                AttributionFetcher.toStringMap(attribution), AttributionFetcher.getAdid());
    }

    private static int[] encryptionKeys = new int[0];

    /**
     * Uses the same scheme as ReferrerStore.decrypt: every two ints form a four-char block
     * deciphered with a copy of encryptionKeys. Here the two ints give four chars, and a length of
     * 2 keeps the first two.
     */
    private static String decryptString(int[] encrypted, int length) {
        if (encryptionKeys.length == 0) return "";

        char[] block = {};
        block = new char[4];

        char[] output = new char[encrypted.length << 1];
        int[] keys;

        keys = (int[]) encryptionKeys.clone();

        for (int position = 0; position < encrypted.length; position += 2) {

            block[0] = (char) (encrypted[position] >> 16);
            block[1] = (char) encrypted[position];

            block[2] = (char) (encrypted[position + 1] >> 16);
            block[3] = (char) encrypted[position + 1];

            BlowfishCipher.cipherBlock(block, keys, false);

            output[position << 1] = block[0];
            output[(position << 1) + 1] = block[1];

            output[(position << 1) + 2] = block[2];
            output[(position << 1) + 3] = block[3];
        }

        try {
            return new String(output, 0, length);

        } finally {
            block = null;
            output = null;
        }
    }

    private AttributionFetcher fetcher;
    private AttributionListener listener;
    private AdjustAttribution attribution;
}
