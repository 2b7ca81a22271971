/*
 * Supplies the display name and entry class of one advertising SDK through SdkInfo. getSdkName
 * passes a fixed char string to decode and interns the result. decode sends each pair of chars
 * through BlockCipher.decrypt16 with four static key chars, then reads the first decoded char as
 * the length of the name that follows. getSdkClass returns the imported SDK class literal. Each
 * method steps the shared static counters savedState and nextState modulo 128, and neither return
 * value is computed from them.
 */
package com.dralatec.traceback.ads;

import com.apptracker.android.track.AppTracker;

public final class AppTrackerProvider implements SdkInfo {
    private static int savedState = 0;
    private static int nextState = 1;
    /**
     * decode passes these keys to decrypt16 in the order D, B, C, A, so changing any value or that
     * order changes every decoded name.
     */
    private static char keyCharA = (char)42974;
    private static char keyCharB = (char)40318;
    private static char keyCharC = (char)60384;
    private static char keyCharD = (char)63719;

    @Override
    public final String getSdkName() {
        int state = savedState + 121;
        nextState = state % 128;
        String sdkName = decode("").intern();
        return sdkName;
    }

    @Override
    public final Class getSdkClass() {
        int state = nextState + 113;
        savedState = state % 128;
        if (state % 2 != 0) {}
        Class<AppTracker> sdkClass = AppTracker.class;
        int exitState = nextState + 29;
        savedState = exitState % 128;
        if (exitState % 2 != 0) {}
        return sdkClass;
    }

    // Decodes two chars at a time; the first decoded char holds the length.
    private static String decode(String str) {
        Object source;
        switch (str != null ? 0 : 1) {
            case 1:
                source = str;
                break;
            default:
                source = str.toCharArray();
                break;
        }
        char[] chars = (char[]) source;
        if (chars.length == 0) return "";
        char[] result = new char[chars.length];
        char[] block = new char[2];
        int pos = 0;
        while (true) {
            switch (pos < chars.length ? 1 : 0) {
                case 1:
                    {
                        int state = savedState + 59;
                        nextState = state % 128;
                        if (state % 2 == 0) {}
                        block[0] = chars[pos];
                        // Pairs are read as whole blocks, so the input length must be even; an odd
                        // length reads past the end of chars.
                        block[1] = chars[pos + 1];
                        BlockCipher.decrypt16(block, keyCharD, keyCharB, keyCharC, keyCharA);
                        result[pos] = block[0];
                        result[pos + 1] = block[1];
                        pos += 2;
                        int exitState = savedState + 17;
                        nextState = exitState % 128;
                        if (exitState % 2 == 0) {}
                        continue;
                    }
                default:
                    {
                        char length = result[0];
                        return new String(result, 1, length);
                    }
            }
        }
    }
}
