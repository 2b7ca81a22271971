/*
 * Returns the imported SDK's entry class and a display name built by walking the byte key table
 * backwards. Each char in that walk is the previous char plus a masked table byte. getSdkName
 * interns the result. The empty-table check comes first, so when byteKeys is empty the name is ""
 * and no other static is read.
 */
package com.dralatec.traceback.ads;

import com.amazon.device.ads.AdRegistration;

public final class AmazonAdsProbe implements SdkInfo {
    private static byte[] byteKeys = {};
    private static int stateA = 0;
    private static int stateB = 1;
    private static int seedX = -1792398538;
    private static int offset = 76;
    private static short[] shortKeys;
    private static int multiplier = -459676084;

    @Override
    public final String getSdkName() {

        stateA = (stateB + 109) % 128;

        String sdkName = decodeString(
                -77,
                459676084,
                (byte) 0,
                (short) -87,
                1792398637
        );

        sdkName = sdkName.intern();

        stateA = (stateB + 47) % 128;

        return sdkName;
    }

    @Override
    public final Class getSdkClass() {

        stateA = (stateB + 51) % 128;

        return AdRegistration.class;
    }

    // Decodes a string whose characters are chained through the key tables
    private static String decodeString(int lengthDelta, int startIndex, byte xorMask, short addend, int firstCharSeed) {
        if (byteKeys.length == 0) return "";
        int extra = 0;
        int counter = 1;
        StringBuilder sb = new StringBuilder();
        // With the arguments from getSdkName, 76 + -77 = -1, which selects the table branch. That
        // branch reads the length from byteKeys[-459676084 + 459676084] = byteKeys[0] plus the
        // offset.
        int len = offset + lengthDelta;
        boolean fromTable = len == -1;
        if (fromTable) {
            stateB = (stateA + 67) % 128;
            if (byteKeys != null) {
                len = (byte) (byteKeys[multiplier + startIndex] + offset);
            } else {
                len = (short) (shortKeys[multiplier + startIndex] + offset);
            }
        }
        // A length of zero or less returns an empty string.
        if (len > 0) {
            stateB = (stateA + 63) % 128;
            // The start index works out to len - 2, plus one in table mode. For len = 3 the walk
            // reads index 2 and then index 1, so the table entry at index 0 serves only as the
            // length.
            int startIdx = startIndex + len - 2 + multiplier;
            if (fromTable) {
                extra = 1;
            }
            int idx = extra + startIdx;
            char ch = (char) (seedX + firstCharSeed);
            sb.append(ch);
            // The first char comes from the seed sum, so this loop adds len - 1 further chars.
            while (counter < len) {
                int nextIdx;
                if (byteKeys != null) {
                    stateB = (stateA + 69) % 128;
                    nextIdx = idx - 1;
                    // Each char is chained to the one before it. A wrong byte therefore shifts
                    // every later char as well, not only its own.
                    ch = (char) (((byte) (byteKeys[idx] + addend) ^ xorMask) + ch);
                } else {
                    nextIdx = idx - 1;
                    ch = (char) (((short) (shortKeys[idx] + addend) ^ xorMask) + ch);
                }
                sb.append(ch);
                counter++;
                idx = nextIdx;
            }
            return sb.toString();
        }
        return sb.toString();
    }
}
