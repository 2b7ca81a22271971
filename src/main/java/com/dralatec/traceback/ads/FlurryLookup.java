package com.dralatec.traceback.ads;

import com.flurry.android.FlurryAgent;

public final class FlurryLookup implements SdkInfo {
    private static int seedA = 0, stateIndex = +1;
    private static char xorKey = '\u0005';
    private static char[] charTable = {};

    // Decodes an obfuscated string pair by pair using the char table.
    private static String decode(String charset, int n, byte shiftKey) {
        char[] items;
        if (charset != null) {
            items = charset.toCharArray();
            int next = seedA + 59;
            stateIndex = next % 128;
        } else {
            items = null;
        }
        if (items.length == 0) return "";
        char[] charTable = FlurryLookup.charTable;
        char xorKey = FlurryLookup.xorKey;
        char[] resultArray = new char[n];
        if (n % 2 != 0) {
            resultArray[--n] = ((char) (items[n] - shiftKey));
        }
        if (n > 1) {
            int next = FlurryLookup.stateIndex + 107;
            FlurryLookup.seedA = next % 128;
            for (int i = 0; i < n; i += 2) {
                char first = items[i];
                char second = items[i + 1];
                if (first == second) {
                    next = FlurryLookup.stateIndex + 81;
                    FlurryLookup.seedA = next % 128;
                    resultArray[i] = ((char) (first - shiftKey));
                    resultArray[(i + 1)] = ((char) (second - shiftKey));
                } else {
                    int j = IntMath.divide(first, xorKey);
                    int c = IntMath.remainder(first, xorKey);
                    int j1 = IntMath.divide(second, xorKey);
                    int c1 = IntMath.remainder(second, xorKey);
                    if (c == c1) {
                        int wrapped = IntMath.wrapIndex(j, xorKey);
                        int wrapped1 = IntMath.wrapIndex(j1, xorKey);
                        resultArray[i] = charTable[IntMath.multiplyAdd(wrapped, c, xorKey)];
                        resultArray[(i + 1)] = charTable[IntMath.multiplyAdd(wrapped1, c1, xorKey)];
                    } else if (j == j1) {
                        int wrapped = IntMath.wrapIndex(c, xorKey);
                        int wrapped1 = IntMath.wrapIndex(c1, xorKey);
                        resultArray[i] = charTable[IntMath.multiplyAdd(j, wrapped, xorKey)];
                        resultArray[(i + 1)] = charTable[IntMath.multiplyAdd(j1, wrapped1, xorKey)];
                    } else {
                        int index = IntMath.multiplyAdd(j, c1, xorKey);
                        int index1 = IntMath.multiplyAdd(j1, c, xorKey);
                        resultArray[i] = charTable[index];
                        resultArray[(i + 1)] = charTable[index1];
                    }
                }
            }
        }
        return new String(resultArray);
    }

    @Override
    public final String getSdkName() {
        int next = FlurryLookup.seedA + 101;
        FlurryLookup.stateIndex = next % 128;
        String decodedValue = decode("", 30, (byte) 125).intern();
        next = FlurryLookup.seedA + 79;
        FlurryLookup.stateIndex = next % 128;
        return decodedValue;
    }

    @Override
    public final Class getSdkClass() {
        int next = FlurryLookup.seedA + 85;
        FlurryLookup.stateIndex = next % 128;
        Class clazz = FlurryAgent.class;
        next = FlurryLookup.seedA + 59;
        FlurryLookup.stateIndex = next % 128;
        return clazz;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
