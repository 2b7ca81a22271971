/*
 * Gives SdkInfo callers the IronSource class and a name that decodeChars builds from a 38-char
 * slice of the keyChars table. Both public methods also update the static counters stateA and
 * stateB, which stay in 0..127.
 */
package com.dralatec.traceback.ads;

import com.ironsource.mediationsdk.IronSource;

public final class IronSourceSdkInfo implements SdkInfo {
    private static int stateA = 0;
    private static int stateB = 1;
    private static char[] keyChars = {};
    private static long xorKey = 2976266828534476564L;

    @Override
    public final String getSdkName() {
        int next = stateB + 113;
        stateA = next % 128;
        if (next % 2 != 0) {

        }
        // This uses a fixed key of 20028, starting offset 0 and length 38, so the result depends
        // only on keyChars and xorKey.
        String chars = decodeChars((char) 20028, 0, 38).intern();
        int next2 = stateB + 17;
        stateA = next2 % 128;
        if (next2 % 2 != 0) {

        }
        return chars;
    }

    @Override
    public final Class getSdkClass() {
        int next = stateA + 89;
        stateB = next % 128;
        return IronSource.class;
    }

    private static String decodeChars(char key, int offset, int length) {
        if (keyChars.length == 0) return "";
        int next = stateA + 75;
        stateB = next % 128;
        if (next % 2 == 0) {

        }
        final char[] chars = new char[length];
        int i = 0;
        while (i < length) {
            int next2 = stateB + 79;
            stateA = next2 % 128;
            // Output char i is keyChars[offset + i] XOR the low 16 bits of i * xorKey XOR key, so
            // the key flips the same bits in every char.
            chars[i] = (char) (keyChars[offset + i] ^ (char) (i * xorKey) ^ key);
            i++;
        }
        return new String(chars);
    }
}
