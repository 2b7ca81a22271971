/*
 * Describes the HyprMX SDK through the SdkInfo pair: getSdkClass hands back HyprMXProperties, and
 * getSdkName decodes a name with decodeString. All three methods read and rewrite the static
 * counters stateA and stateB, which stay within 0..127.
 */
package com.dralatec.traceback.ads;

import com.hyprmx.android.sdk.utility.HyprMXProperties;

public final class HyprMxSdkInfo implements SdkInfo {
    private static int stateA = 0;
    private static int stateB = 1;
    private static long xorKey = 5512891485945227955L;

    @Override
    public final String getSdkName() {
        int next = stateB + 93;
        stateA = next % 128;
        String pairKey = decodeString("").intern();
        int next2 = stateA + 101;
        stateB = next2 % 128;
        if (next2 % 2 == 0) {

        }
        return pairKey;
    }

    @Override
    public final Class getSdkClass() {
        int next = stateA + 67;
        stateB = next % 128;
        return HyprMXProperties.class;
    }

    private static String decodeString(String source) {
        final char[] chars;
        if (source != null) {
            int pos = stateB + 35;
            stateA = pos % 128;
            if (pos % 2 == 0) {

            }
            chars = source.toCharArray();
        } else {
            chars = null;
        }
        if (chars.length == 0) return "";
        // This uses the same single-key scheme as the Fuse decoder. The first char is the key, and
        // result[i - 1] is chars[i] XOR the char of i * key XOR the low 16 bits of xorKey.
        final char key = chars[0];
        final char[] result = new char[chars.length - 1];
        int next = stateB + 99;
        stateA = next % 128;
        if (next % 2 == 0) {

        }
        for (int i = 1; i < chars.length; i++) {
            // This counter update runs once per char, but nothing written to result depends on it.
            int next2 = stateA + 47;
            stateB = next2 % 128;
            if (next2 % 2 == 0) {

            }
            result[i - 1] = (char) (chars[i] ^ (char) (i * key) ^ (char) (xorKey));
        }
        return new String(result);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
