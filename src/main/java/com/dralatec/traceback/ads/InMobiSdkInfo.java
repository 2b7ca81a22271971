/*
 * Supplies the InMobi SDK's class and a decoded name to SdkInfo callers. decodeString splits its
 * input into two-char blocks and passes each block to BlockCipher.decrypt16 together with the four
 * static char keys. It then reads a length-prefixed string from the output. Each call also touches
 * the static counters stateA and stateB, and the mod keeps them below 128.
 */
package com.dralatec.traceback.ads;

import com.inmobi.sdk.InMobiSdk;

/**
 * This SdkInfo class encapsulates the requirements for obtaining information about InMobi.
 */
public final class InMobiSdkInfo implements SdkInfo {

    /**
     * These are four fixed keys. decodeString passes them to decrypt16 in the order D, B, C, A, so
     * the order of those arguments decides every decoded string.
     */
    private static char charKeyA = (char)0x05dc;
    private static char charKeyB = (char)0xe455;
    private static char charKeyC = (char)0x230e;
    private static char charKeyD = (char)0x07d2;

    private static int stateA = 0;
    private static int stateB = 1;

    @Override
    public final String getSdkName() {
        int next = stateA + 55;
        stateB = next % 128;
        if (next % 2 == 0) {

        }
        String intern = decodeString("").intern();
        int next2 = stateB + 13;
        stateA = next2 % 128;
        return intern;
    }

    @Override
    public final Class getSdkClass() {
        int next = stateA + 103;
        stateB = next % 128;
        if (next % 2 == 0) {

        }
        Class cls = InMobiSdk.class;
        int next2 = stateB + 9;
        stateA = next2 % 128;
        if (next2 % 2 != 0) {

        }
        return cls;
    }

    private static String decodeString(String source) {
        final char[] chars;
        int next = stateA + 5;
        stateB = next % 128;
        if (next % 2 == 0) {

        }
        if (source != null) {
            chars = source.toCharArray();
            int pos = stateA + 95;
            stateB = pos % 128;
            if (pos % 2 == 0) {

            }
        } else {
            chars = null;
        }
        if (chars.length == 0) return "";
        final char[] result = new char[chars.length];
        final char[] data = new char[2];
        // The loop steps two chars at a time and reads chars[i + 1], so the input length must be
        // even.
        for (int i = 0; i < chars.length; i += 2) {
            data[0] = chars[i];
            data[1] = chars[i + 1];
            // The call works on data in place, and the pair is copied back out of data right after
            // it.
            BlockCipher.decrypt16(data, charKeyD, charKeyB, charKeyC, charKeyA);
            result[i] = data[0];
            result[i + 1] = data[1];
        }
        // the first decoded char holds the length of the string that follows
        char count = result[0];
        // count may be at most chars.length - 1, or the String constructor throws. For example, 6
        // input chars leave room for 5 text chars after the length char.
        String out = new String(result, 1, count);
        int next2 = stateA + 3;
        stateB = next2 % 128;
        if (next2 % 2 == 0) {

        }
        return out;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
