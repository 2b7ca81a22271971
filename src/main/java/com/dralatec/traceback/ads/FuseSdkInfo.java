/*
 * Reports the Fuse mediation SDK to SdkInfo callers: getSdkClass returns the FuseSDK class, and
 * getSdkName returns a string that decodeString builds at call time. Every method updates the two
 * shared static counters stateA and stateB, and taking each sum mod 128 keeps both in 0..127.
 */
package com.dralatec.traceback.ads;

import com.upsight.mediation.FuseSDK;

public final class FuseSdkInfo implements SdkInfo {
    private static int stateA = 0;
    private static int stateB = 1;
    /**
     * Only the low 16 bits of this value reach the decoder, through the char cast.
     */
    private static long xorKey = -2575984264460254071L;

    @Override
    public final String getSdkName() {
        // From the start value stateB = 1 the sum is 92, so stateA becomes 92. The parity test
        // that follows leaves the returned name unchanged.
        int next = stateB + 91;
        stateA = next % 128;
        if (next % 2 != 0) {

        }
        String name = decodeString("").intern();
        int next2 = stateA + 85;
        stateB = next2 % 128;
        return name;
    }

    @Override
    public final Class getSdkClass() {
        int next = stateA + 5;
        stateB = next % 128;
        if (next % 2 == 0) {

        }
        Class cls = FuseSDK.class;
        int next2 = stateB + 105;
        stateA = next2 % 128;
        return cls;
    }

    private static String decodeString(String source) {
        final char[] chars;
        int next = stateB + 105;
        stateA = next % 128;
        if (next % 2 != 0) {

        }
        if (source != null) {
            int pos = stateA + 21;
            stateB = pos % 128;
            chars = source.toCharArray();
        } else {
            chars = null;
        }
        if (chars.length == 0) return "";
        // The first char of source is the key. Each later char i is XORed with the char of i * key
        // and with the low 16 bits of xorKey, so the output is one char shorter than the input.
        final char key = chars[0];
        final char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            result[i - 1] = (char) (chars[i] ^ (char) (i * key) ^ (char) (xorKey));
        }
        return new String(result);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
