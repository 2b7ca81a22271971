/*
 * Reports the Fyber SDK through SdkInfo: getSdkClass returns Fyber.class, and getSdkName decodes
 * the name from static byte or short key tables. The decoder shifts the requested length by seedB.
 * It uses that value as the char count, or reads the count from the table when the value is -1. It
 * then emits a seed char and builds each following char by adding a masked table entry to the
 * previous char, walking the table backwards. The shared offset and stateIndex counters only
 * decide which first argument getSdkName passes.
 */
package com.dralatec.traceback.ads;

import com.fyber.Fyber;

public final class FyberLookup implements SdkInfo {
    private static short[] shortKeys;
    private static int seedA = -770082767, offset = 0, seedB = 76;
    private static byte[] byteKeys = {};
    private static int stateIndex = 1;
    private static int seedC = -1226218091;

    // Decodes an obfuscated string from the key tables.
    private static String decode(int n, int arraySize, byte byteKey, short shortKey, int seed) {
        if (FyberLookup.byteKeys.length == 0) return "";
        int i = 0;
        StringBuilder resultString = new StringBuilder();
        // seedB is 76, so n = -61 becomes a count of 15 and n = 24 becomes 100. A shifted value of
        // -1 takes the table-length path instead.
        n += FyberLookup.seedB;
        int j1;
        if (n == -1) {
            j1 = 1;
        } else {
            int next = FyberLookup.stateIndex + 95;
            FyberLookup.offset = next % 128;
            j1 = 0;
        }
        if (j1 != 0) {
            if (FyberLookup.byteKeys != null) {
                byte byteValue = ((byte) (FyberLookup.byteKeys[(FyberLookup.seedC + arraySize)] + FyberLookup.seedB));
                int next = FyberLookup.stateIndex + 75;
                FyberLookup.offset = next % 128;
                n = byteValue;
            } else {
                short shortValue = ((short) (FyberLookup.shortKeys[(FyberLookup.seedC + arraySize)] + FyberLookup.seedB));
                n = shortValue;
            }
        }
        if (n > 0) {
            int next = FyberLookup.stateIndex + 39;
            FyberLookup.offset = next % 128;
            // j points at the last key of the run, one slot further when the count came from the
            // table. getSdkName passes arraySize = -seedC, so for a count of 15 the walk starts at
            // index 13 and ends at 0 after 14 steps.
            int j = ((arraySize + n) - 2) + FyberLookup.seedC + (((j1 != 0)) ? 1 : i);
            char k = ((char) (FyberLookup.seedA + seed));
            resultString.append(k);
            for (int l = 1; l < n; l += 1) {
                if (FyberLookup.byteKeys != null) {
                    k = (char) (((byte) (FyberLookup.byteKeys[j] + shortKey) ^ byteKey) + k);
                    j = j - 1;
                } else {
                    k = (char) (((short) (FyberLookup.shortKeys[j] + shortKey) ^ byteKey) + k);
                    j = j - 1;
                }
                resultString.append(k);
            }
        }
        return resultString.toString();
    }

    @Override
    public final String getSdkName() {
        int next = FyberLookup.offset + 113;
        FyberLookup.stateIndex = next % 128;
        String decodedValue;
        // The branch follows the parity of offset + 113. From the initial offset of 0 the sum is
        // 113, which is odd, so the -61 argument is used.
        if (next % 2 == 0) {
            decodedValue = decode(24, 1226218091, (byte) 0, (short) 0, 770082866).intern();
        } else {
            decodedValue = decode(-61, 1226218091, (byte) 0, (short) 0, 770082866).intern();
        }
        next = FyberLookup.stateIndex + 57;
        FyberLookup.offset = next % 128;
        return decodedValue;
    }

    @Override
    public final Class getSdkClass() {
        int next = FyberLookup.stateIndex + 63;
        FyberLookup.offset = next % 128;
        Class clazz = Fyber.class;
        next = FyberLookup.stateIndex + 111;
        FyberLookup.offset = next % 128;
        return clazz;
    }
}
