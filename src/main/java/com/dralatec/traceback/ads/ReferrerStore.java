/*
 * Keeps the install referrer from an incoming Intent in the preferences given by
 * Clock.getPreferences, and later hands it to a ReferrerSender. storeReferrer writes the extra
 * only when no referrer is stored yet, so the first one received stays. start reads the stored
 * value on the calling thread and posts the sender to the main thread. Key and log strings come
 * from decrypt, which deciphers pairs of ints with BlowfishCipher.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.LogUtils;

import java.util.HashMap;
import java.util.Map;

public final class ReferrerStore implements AttributionStarter {

    public static void storeReferrer(Context context, Intent intent) {

        // A null intent leaves preferences unchanged.
        if (intent == null) return;

        try {
            boolean recorded = Clock.getPreferences(context)
                    .getString(decrypt(new int[]{}, 8).intern(), null) != null;

            // A referrer that is already stored is kept.
            if (recorded) {
                return;
            }

            String referrer = intent.getStringExtra(decrypt(new int[]{}, 8).intern());

            // When the extra is absent, nothing is written, so a later intent can still store a
            // referrer.
            if (referrer == null) return;

            Clock.getPreferences(context).edit()
                    .putString(decrypt(new int[]{}, 8).intern(), referrer).apply();

        } catch (Throwable e) {

            // Errors are logged rather than rethrown, so the caller of storeReferrer carries on.
            LogUtils.LogError(decrypt(new int[]{}, 33).intern(),
                    decrypt(new int[]{}, 33).intern());
            LogUtils.LogError(decrypt(new int[]{}, 33).intern(),
                    decrypt(new int[]{}, 8).intern(), e);
        }
    }

    private static int[] encryptionKeys = new int[0];

    /**
     * Each int holds two chars, high 16 bits first, and two ints form a four-char block that
     * BlowfishCipher deciphers; four ints give eight chars, and length then trims the result. The
     * input needs an even count of ints, and length must not exceed twice that count.
     */
    static String decrypt(int[] encrypted, int length) {
        if (encrypted.length == 0) return "";

        char[] block = {};
        block = new char[4];

        char[] output = new char[encrypted.length << 1];
        int[] keys;

        // The cipher works on a copy, so the static key array stays unchanged whatever cipherBlock
        // does with it.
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

    // Splits the referrer into key/value pairs; malformed pairs are logged and skipped.
    static Map<String, String> parseMap(String string) {

        Map<String, String> map = new HashMap<String, String>();

        for (String pair: string.split(decrypt(new int[]{}, 1).intern()))

            try {
                String[] arr = pair.split(decrypt(new int[]{}, 1).intern());
                // A pair without the separator splits into one element, so arr[1] throws and lands
                // in the catch; pieces after the second are dropped.
                map.put(arr[0], arr[1]);

            } catch (Exception e) {

                LogUtils.LogError(decrypt(new int[]{}, 33).intern(),
                        decrypt(new int[]{}, 23).intern() + pair, e);
            }

        return map;
    }

    @Override
    public final void start(Context context, AttributionListener listener) {

        String referrer;
        referrer = Clock.getPreferences(context)
                .getString(decrypt(new int[]{}, 8).intern(), null);

        // The value is read now, so a referrer stored after this call is not part of this report.
        MainThread.postToMainThread(new ReferrerSender(this, referrer, listener, context));
    }
}
