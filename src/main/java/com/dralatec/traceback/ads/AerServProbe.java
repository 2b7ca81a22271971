/*
 * Returns the imported SDK's entry class and a display name, which getSdkName rebuilds on each
 * call from packed integers and interns. Each pair of integers passes through the block routine
 * with its own copy of the key array, and the result is cut to the requested length.
 */
package com.dralatec.traceback.ads;

import com.aerserv.sdk.AerServSdk;

public final class AerServProbe implements SdkInfo {
    private static int[] keyInts = {};
    private static int stateA = 0;
    private static int stateB = 1;

    @Override
    public final String getSdkName() {

        stateA = (stateB + 1) % 128;

        String sdkName = decodeString(
                new int[]{},
                26
        ).intern();

        stateB = (stateA + 21) % 128;

        return sdkName;
    }

    @Override
    public final Class getSdkClass() {

        stateB = (stateA + 35) % 128;

        Class<AerServSdk> clazz = AerServSdk.class;

        stateA = (stateB + 69) % 128;

        return clazz;
    }

    // Decodes packed char pairs through the block cipher
    private static String decodeString(int[] pairs, int length) {
        stateB = (stateA + 81) % 128;
        if (pairs.length == 0) return "";

        char[] block = new char[4];
        char[] buffer = new char[pairs.length << 1];

        // The routine gets a clone of the keys, so any change it makes to its key argument never
        // reaches keyInts.
        int[] keys = keyInts.clone();
        int i = 0;

        // Each step uses pairs[i] and pairs[i + 1], so an odd-length array fails on its last
        // element.
        while (i < pairs.length) {
            // Each int carries two chars, high half first, so two ints fill one four-char block.
            block[0] = (char) (pairs[i] >> 16);
            block[1] = (char) pairs[i];
            block[2] = (char) (pairs[i + 1] >> 16);
            block[3] = (char) pairs[i + 1];

            BlowfishCipher.cipherBlock(block, keys, false);

            // Block at int index i lands at char index 2i; for i = 2 it fills buffer[4] to
            // buffer[7].
            buffer[i << 1] = block[0];
            buffer[(i << 1) + 1] = block[1];
            buffer[(i << 1) + 2] = block[2];
            buffer[(i << 1) + 3] = block[3];

            i += 2;
        }

        // Trailing chars are dropped; a length above twice the input count throws.
        String result = new String(buffer, 0, length);

        stateB = (stateA + 25) % 128;

        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
