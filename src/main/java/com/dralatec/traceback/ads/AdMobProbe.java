package com.dralatec.traceback.ads;

import com.google.android.gms.ads.MobileAds;

public final class AdMobProbe implements SdkInfo {
    private static int stateA = 0;
    private static int stateB = 1;
    private static char keyChar = '\u0004';
    private static char[] keyTable = {};

    @Override
    public final String getSdkName() {

        stateB = (stateA + 3) % 128;

        String sdkName = decodeString("",
                36,
                (byte) 72
        ).intern();

        stateA = (stateB + 87) % 128;

        return sdkName;
    }

    @Override
    public final Class getSdkClass() {

        stateB = (stateA + 49) % 128;

        stateB = (stateA + 65) % 128;

        return MobileAds.class;
    }

    // Decodes an obfuscated literal pairwise through the character table
    private static String decodeString(String encoded, int length, byte keyOffset) {

        stateB = (stateA + 79) % 128;

        char[] encodedChars = (encoded != null) ? encoded.toCharArray() : null;
        if (encodedChars.length == 0) return "";

        final char[] charTable = keyTable;
        final char modBase = keyChar;
        char[] decodedChars = new char[length];

        // Handle odd-length string
        if (length % 2 != 0) {
            length -= 1;
            decodedChars[length] = (char) (encodedChars[length] - keyOffset);
        }

        if (length > 1) {
            for (int i = 0; i < length; i += 2) {
                stateA = (stateB + 61) % 128;

                char c1 = encodedChars[i];
                char c2 = encodedChars[i + 1];

                if (c1 == c2) {
                    decodedChars[i] = (char) (c1 - keyOffset);
                    decodedChars[i + 1] = (char) (c2 - keyOffset);
                } else {
                    int q1 = IntMath.divide(c1, modBase);
                    int r1 = IntMath.remainder(c1, modBase);
                    int q2 = IntMath.divide(c2, modBase);
                    int r2 = IntMath.remainder(c2, modBase);

                    if (r1 == r2) {
                        int w1 = IntMath.wrapIndex(q1, modBase);
                        int w2 = IntMath.wrapIndex(q2, modBase);
                        int idx1 = IntMath.multiplyAdd(w1, r1, modBase);
                        int idx2 = IntMath.multiplyAdd(w2, r2, modBase);
                        decodedChars[i] = charTable[idx1];
                        decodedChars[i + 1] = charTable[idx2];
                    } else {
                        if (q1 == q2) {
                            int w1 = IntMath.wrapIndex(r1, modBase);
                            int w2 = IntMath.wrapIndex(r2, modBase);
                            int idx1 = IntMath.multiplyAdd(q1, w1, modBase);
                            int idx2 = IntMath.multiplyAdd(q2, w2, modBase);
                            decodedChars[i] = charTable[idx1];
                            decodedChars[i + 1] = charTable[idx2];
                        } else {
                            int idx1 = IntMath.multiplyAdd(q1, r2, modBase);
                            int idx2 = IntMath.multiplyAdd(q2, r1, modBase);
                            decodedChars[i] = charTable[idx1];
                            decodedChars[i + 1] = charTable[idx2];
                        }
                    }
                }
            }
        }

        return new String(decodedChars);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
