/*
 * Supplies one advertising SDK's display name and entry class through SdkInfo. getSdkName interns
 * the result of decode. decode reorders a fixed char string with CharShuffler.shuffleChars, keyed
 * by xorKey, and then xors each char after the fourth with a key char and a position multiple of
 * xorKey. getSdkClass returns the imported settings class literal.
 */
package com.dralatec.traceback.ads;

import com.openx.view.plugplay.sdk.OXSettings;

public final class OXSettingsProvider implements SdkInfo {
    private static int savedState = 0;
    private static int nextState = 1;
    private static long xorKey = 3548341385164022225L;

    @Override
    public final String getSdkName() {
        int state = nextState + 35;
        savedState = state % 128;
        if (state % 2 != 0) {}
        String sdkName = decode("").intern();
        int exitState = nextState + 23;
        savedState = exitState % 128;
        if (exitState % 2 != 0) {}
        return sdkName;
    }

    @Override
    public final Class getSdkClass() {
        int defaultCase = 78;
        int state = savedState + 119;
        nextState = state % 128;
        if (state % 2 == 0) {}
        Class<OXSettings> sdkClass = OXSettings.class;
        int exitState = savedState + 63;
        nextState = exitState % 128;
        return sdkClass;
    }

    // The first four chars act as a rolling xor key for the rest.
    private static String decode(String str) {
        int state = savedState + 27;
        nextState = state % 128;
        Object source;
        switch (str != null ? 9 : 53) {
            case 9:
                source = str.toCharArray();
                break;
            default:
                source = str;
                break;
        }
        char[] chars = (char[]) source;
        if (chars.length == 0) return "";
        char[] shuffled = CharShuffler.shuffleChars(xorKey, chars);
        int pos = 4;
        while (pos < shuffled.length) {
            int loopState = nextState + 35;
            savedState = loopState % 128;
            // Only pos % 4, which is always below 4, is read as key, so the key chars are never
            // overwritten. The long product is cut to its low 16 bits; for example, pos 5 xors
            // with shuffled[1] and xorKey itself.
            shuffled[pos] = (char) (int) (shuffled[pos] ^ shuffled[pos % 4] ^ (pos - 4) * xorKey);
            pos++;
        }
        // The input needs at least four chars; otherwise the length is negative and the String
        // constructor throws.
        return new String(shuffled, 4, shuffled.length - 4);
    }
}
