/*
 * Supplies one advertising SDK's display name and entry class through SdkInfo. decode shuffles a
 * fixed char string with CharShuffler.shuffleChars under xorKey. It then unmixes every char from
 * index 4 on against the four leading chars and (pos - 4) * xorKey, and it returns the chars after
 * the leading four. getSdkName interns that result, and getSdkClass returns the imported
 * controller class literal.
 */
package com.dralatec.traceback.ads;

import com.lifestreet.android.lsmsdk.SlotController;

public final class SlotControllerProvider implements SdkInfo {
    private static int savedState = 0;
    private static int nextState = 1;
    private static long xorKey = -8260846747844136419L;

    @Override
    public final String getSdkName() {
        int state = savedState + 51;
        nextState = state % 128;
        String sdkName = decode("").intern();
        return sdkName;
    }

    @Override
    public final Class getSdkClass() {
        int state = nextState + 61;
        savedState = state % 128;
        return SlotController.class;
    }

    // The first four chars act as a rolling xor key for the rest.
    private static String decode(String str) {
        Object source;
        switch (str != null ? 28 : 32) {
            case 28:
                {
                    int state = savedState + 63;
                    nextState = state % 128;
                    if (state % 2 == 0) {}
                    source = str.toCharArray();
                    break;
                }
            default:
                source = str;
                break;
        }
        char[] chars = (char[]) source;
        if (chars.length == 0) return "";
        char[] shuffled = CharShuffler.shuffleChars(xorKey, chars);
        int state = nextState + 111;
        savedState = state % 128;
        if (state % 2 != 0) {}
        int pos = 4;
        while (true) {
            switch (pos < shuffled.length ? 43 : 0) {
                case 0:
                    return new String(shuffled, 4, shuffled.length - 4);
                default:
                    // Key chars cycle through the four leading chars; for example, pos 6 uses
                    // shuffled[2] and the low 16 bits of 2 * xorKey. At pos 4 the product is zero,
                    // so only the leading char applies.
                    shuffled[pos] = (char) (int) (shuffled[pos] ^ shuffled[pos % 4] ^ (pos - 4) * xorKey);
                    pos++;
                    continue;
            }
        }
    }
}
