/*
 * Holds a position and timing record, plus two more SdkInfo implementations for AppLovin SDK
 * classes. Checkpoint stores x, y, a start time and an elapsed-realtime value. Only the
 * four-argument constructor sets them, and the no-argument constructor leaves all four at zero.
 * UpsightAppLovinLookup decodes its name from byte or short key tables walked backwards.
 * AppLovinLookup decodes from a string whose first char is the key. Each nested class updates its
 * own static offset and stateIndex, and these affect output only where UpsightAppLovinLookup
 * chooses decode arguments by parity.
 */
package com.dralatec.traceback.ads;

import com.upsight.mediation.al.sdk.AppLovinSdk;

public final class Checkpoint {

    public Checkpoint() {
    }

    /**
     * No relation between startTime and elapsedRealtime is checked; both are stored as given.
     */
    public Checkpoint(int x, int y, long startTime, long elapsedRealtime) {
        this.x = x;
        this.y = y;
        this.startTime = startTime;
        this.elapsedRealtime = elapsedRealtime;
    }

    private int x;
    private int y;
    private long startTime;
    private long elapsedRealtime;

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final long getStartTime() {
        return startTime;
    }

    public final long getElapsedRealtime() {
        return elapsedRealtime;
    }

    public static final class UpsightAppLovinLookup implements SdkInfo {
        private static short[] shortKeys;
        private static int offset = 0;
        private static int stateIndex = 1;
        private static byte[] byteKeys = {};
        private static int seedA = 419929815;
        private static int seedB = 90;
        private static int seedC = 666357423;

        @Override
        public final String getSdkName() {
            int next = stateIndex + 5;
            offset = next % 128;
            String decodedValue;
            // The parity of stateIndex + 5 chooses the branch. With stateIndex at its initial 1
            // the sum is 6, which is even, so the -91 call runs. The two calls differ only in
            // their first argument and shortKey.
            if (next % 2 == 0) {
                decodedValue = decode(-91, -666357423, (byte) 0, (short) -48, -419929716).intern();
            } else {
                decodedValue = decode(122, -666357423, (byte) 0, (short) 17, -419929716).intern();
            }
            next = stateIndex + 75;
            offset = next % 128;
            return decodedValue;
        }

        @Override
        public final Class getSdkClass() {
            int next = stateIndex + 49;
            offset = next % 128;
            Class<AppLovinSdk> clazz = AppLovinSdk.class;
            next = stateIndex + 37;
            offset = next % 128;
            return clazz;
        }

        // Decodes an obfuscated string from the key tables.
        private static String decode(int n, int arraySize, byte byteKey, short shortKey, int seed) {
            if (byteKeys.length == 0) return "";
            int i = 0;
            StringBuilder resultString = new StringBuilder();
            // Adding seedB (90) turns n = -91 into -1, which selects the table-length path below,
            // while n = 122 becomes a direct char count of 212.
            n += seedB;
            int j1;
            if (n == -1) {
                int next = stateIndex + 107;
                offset = next % 128;
                j1 = 1;
            } else {
                j1 = 0;
            }
            if (j1 != 0) {
                if (byteKeys != null) {
                    // On the -1 path the char count is read from the table at seedC + arraySize.
                    // Callers pass arraySize = -seedC, so this reads slot 0.
                    n = (byte) (byteKeys[seedC + arraySize] + seedB);
                } else {
                    n = (short) (shortKeys[seedC + arraySize] + seedB);
                }
            }
            if (n > 0) {
                // j starts at the last key of the run, one slot further when the count came from
                // the table so that the count entry is skipped. The loop then walks j downward,
                // and each new char is the masked table entry added to the previous char.
                int j = seedC + (arraySize + n - 2);
                if (j1 != 0) {
                    i = 1;
                }
                j += i;
                char k = (char) (seedA + seed);
                resultString.append(k);
                for (int l = 1; l < n; l++) {
                    int nextJ;
                    if (byteKeys != null) {
                        int next = offset + 23;
                        stateIndex = next % 128;
                        nextJ = j - 1;
                        k = (char) (((byte) (byteKeys[j] + shortKey) ^ byteKey) + k);
                    } else {
                        nextJ = j - 1;
                        k = (char) (((short) (shortKeys[j] + shortKey) ^ byteKey) + k);
                    }
                    resultString.append(k);
                    j = nextJ;
                }
            }
            return resultString.toString();
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }

    public static final class AppLovinLookup implements SdkInfo {
        private static int offset = 0;
        private static int stateIndex = 1;
        private static long seedA = 1264068027516743616L;

        @Override
        public final String getSdkName() {
            int next = offset + 79;
            stateIndex = next % 128;
            String decodedValue = decode("").intern();
            next = offset + 33;
            stateIndex = next % 128;
            return decodedValue;
        }

        @Override
        public final Class getSdkClass() {
            int next = offset + 105;
            stateIndex = next % 128;
            next = offset + 99;
            stateIndex = next % 128;
            return com.applovin.sdk.AppLovinSdk.class;
        }

        // Decodes an obfuscated string whose first char is the key.
        private static String decode(String name) {
            // A null name throws at chars.length. Otherwise chars[0] is the key and output char i
            // - 1 is chars[i] XOR i * key XOR the low 16 bits of seedA, so the output is one char
            // shorter than the input.
            char[] chars = name != null ? name.toCharArray() : null;
            if (chars.length == 0) return "";
            char split = chars[0];
            char[] keyString = new char[chars.length - 1];
            int next = offset + 87;
            stateIndex = next % 128;
            int i = 1;
            while (i < chars.length) {
                next = stateIndex + 55;
                offset = next % 128;
                keyString[i - 1] = (char) (int) (chars[i] ^ i * split ^ seedA);
                i++;
            }
            return new String(keyString);
        }
    }
}
