package com.dralatec.traceback.ads;

import com.adcolony.sdk.AdColony;

public final class AdColonyProbe implements SdkInfo {
    private static int stateIndex = 0;
    private static int stateCounter = 1;
    private static char keyChar = '\u0004';
    private static char[] keyTable = {};

    @Override
    public final String getSdkName() {

        stateCounter = (stateIndex + 13) % 128;

        String result = decodeString("",
                25, (byte) 112).intern();

        stateCounter = (stateIndex + 93) % 128;

        return result;
    }

    @Override
    public final Class getSdkClass() {

        stateCounter = (stateIndex + 57) % 128;

        stateIndex = (stateCounter + 125) % 128;

        return AdColony.class;
    }

    // Decodes an obfuscated literal pairwise through the letter table
    private static String decodeString(String encoded, int len, byte key) {
        char[] data = (encoded != null) ? encoded.toCharArray() : null;
        if (data.length == 0) return "";
        final char[] letterTable = keyTable;
        final char wrapBase = keyChar;
        char[] result = new char[len];
        if (len % 2 != 0) {
            stateCounter = (stateIndex + 15) % 128;
            len--;
            result[len] = (char) (data[len] - key);
        }
        if (len > 1) {
            stateIndex = (stateCounter + 65) % 128;
            for (int i = 0; i < len; ) {
                stateCounter = (stateIndex + 101) % 128;
                char a = data[i];
                char b = data[i + 1];
                if (a != b) {
                    int q1 = IntMath.divide(a, wrapBase);
                    int r1 = IntMath.remainder(a, wrapBase);
                    int q2 = IntMath.divide(b, wrapBase);
                    int r2 = IntMath.remainder(b, wrapBase);
                    if (r1 == r2) {
                        int w1 = IntMath.wrapIndex(q1, wrapBase);
                        int w2 = IntMath.wrapIndex(q2, wrapBase);
                        result[i] = letterTable[IntMath.multiplyAdd(w1, r1, wrapBase)];
                        result[i + 1] = letterTable[IntMath.multiplyAdd(w2, r2, wrapBase)];
                    } else if (q1 == q2) {
                        int w1 = IntMath.wrapIndex(r1, wrapBase);
                        int w2 = IntMath.wrapIndex(r2, wrapBase);
                        result[i] = letterTable[IntMath.multiplyAdd(q1, w1, wrapBase)];
                        result[i + 1] = letterTable[IntMath.multiplyAdd(q2, w2, wrapBase)];
                    } else {
                        result[i] = letterTable[IntMath.multiplyAdd(q1, r2, wrapBase)];
                        result[i + 1] = letterTable[IntMath.multiplyAdd(q2, r1, wrapBase)];
                    }
                } else {
                    stateIndex = (stateCounter + 111) % 128;
                    result[i] = (char) (a - key);
                    result[i + 1] = (char) (b - key);
                }
                i += 2;
                stateCounter = (stateIndex + 87) % 128;
            }
        }
        return new String(result);
    }
}
