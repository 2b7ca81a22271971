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
        switch (exitState % 2 != 0 ? 39 : defaultCase) {
            case 39:
                break;
            default:
                try {
                    int trap = 78 / 0;
                    break;
                } catch (Throwable e) {
                    throw e;
                }
        }
        return sdkClass;
    }

    // The first four chars act as a rolling xor key for the rest.
    private static String decode(String str) {
        int state = savedState + 27;
        nextState = state % 128;
        Object source;
        if (state % 2 == 0) {
            int present;
            try {
                int length = ((Object[]) null).length;
                present = str != null ? 94 : 31;
            } catch (Throwable e) {
                throw e;
            }
            switch (present) {
                case 94:
                    source = str.toCharArray();
                    break;
                default:
                    source = str;
                    break;
            }
        } else {
            switch (str != null ? 9 : 53) {
                case 9:
                    source = str.toCharArray();
                    break;
                default:
                    source = str;
                    break;
            }
        }
        char[] chars = (char[]) source;
        char[] shuffled = CharShuffler.shuffleChars(xorKey, chars);
        int pos = 4;
        while (pos < shuffled.length) {
            int loopState = nextState + 35;
            savedState = loopState % 128;
            switch (loopState % 2 != 0 ? 80 : 39) {
                case 80:
                    {
                        int fifth = pos / 5;
                        shuffled[pos] = (char) (int) (shuffled[pos] & shuffled[pos - 3] ^ fifth & xorKey);
                        pos += 18;
                        continue;
                    }
                default:
                    shuffled[pos] = (char) (int) (shuffled[pos] ^ shuffled[pos % 4] ^ (pos - 4) * xorKey);
                    pos++;
                    continue;
            }
        }
        return new String(shuffled, 4, shuffled.length - 4);
    }
}
