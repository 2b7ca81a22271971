/*
 * Groups two SdkInfo implementations, one for the Fyber SDK and one for the Inneractive SDK, each
 * with its own static counters and string decoder. FyberSdkInfo decodes its name by XOR over a
 * slice of its keyChars table. InneractiveSdkInfo instead looks up each output char in keyChars by
 * index and subtracts a fixed offset. The two InneractiveAdManager classes come from different
 * packages, so the second class has to use the fully qualified name.
 */
package com.dralatec.traceback.ads;

import com.fyber.inneractive.sdk.external.InneractiveAdManager;

import java.io.UnsupportedEncodingException;

/**
 * This class holds the SdkInfo classes for Fyber and Inneractive.
 */
public final class InneractiveSdkInfos {

    public static final class FyberSdkInfo implements SdkInfo {
        private static int stateA = 0;
        private static int stateB = 1;
        private static char[] keyChars = {};
        private static long xorKey = 8161997322138796587L;

        @Override
        public final String getSdkName() {
            int next = stateA + 11;
            stateB = next % 128;
            if (next % 2 == 0) {

            }
            // This asks for 55 chars starting at index 0 of keyChars with a zero key, so only the
            // table and the i * xorKey term shape the output.
            String chars = decodeChars('\000', 0, 55).intern();
            int next2 = stateB + 109;
            stateA = next2 % 128;
            return chars;
        }

        @Override
        public final Class getSdkClass() {
            int next = stateB + 37;
            stateA = next % 128;
            return InneractiveAdManager.class;
        }

        /**
         * Output char i is keyChars[offset + i] XOR the low 16 bits of i * xorKey XOR key. offset
         * + length must not exceed keyChars.length.
         */
        private static String decodeChars(char key, int offset, int length) {
            if (keyChars.length == 0) return "";
            int next = stateB + 3;
            stateA = next % 128;
            if (next % 2 != 0) {

            }
            final char[] chars = new char[length];
            int next2 = stateB + 19;
            stateA = next2 % 128;
            int i = 0;
            while (i < length) {
                int next3 = stateA + 103;
                stateB = next3 % 128;
                if (next3 % 2 != 0) {

                }
                chars[i] = (char) (keyChars[offset + i] ^ (char) (i * xorKey) ^ key);
                i++;
                int next4 = stateA + 93;
                stateB = next4 % 128;
                if (next4 % 2 == 0) {

                }
            }
            return new String(chars);
        }

        private int superHashCode() {
            return super.hashCode();
        }
    }

    public static final class InneractiveSdkInfo implements SdkInfo {
        private static int stateA = 0;
        private static int stateB = 1;
        /**
         * decodeWithKey subtracts this value from every char it looks up in keyChars.
         */
        private static int offset = 12;
        private static char[] keyChars = {};
        /**
         * useReverse is checked first, so with both flags true the key-byte path is always taken.
         * useForward only matters when useReverse is false.
         */
        private static boolean useForward = true;
        private static boolean useReverse = true;

        @Override
        public final String getSdkName() {
            int next = stateB + 105;
            stateA = next % 128;
            String pairKey;
            // The shift depends on the parity of stateB + 105. From the start value stateB = 1 the
            // sum is 106, which is even, so the first call uses 127; an odd sum would use 114.
            if (next % 2 != 0) {
                pairKey = decodeWithKey(null, (char) 114, null, "").intern();
            } else {
                pairKey = decodeWithKey(null, (char) 127, null, "").intern();
            }
            return pairKey;
        }

        @Override
        public final Class getSdkClass() {
            int next = stateA + 93;
            stateB = next % 128;
            if (next % 2 == 0) {

            }
            Class cls = com.inneractive.api.ads.sdk.InneractiveAdManager.class;
            int next2 = stateA + 87;
            stateB = next2 % 128;
            if (next2 % 2 == 0) {

            }
            return cls;
        }

        /**
         * Chooses one of three sources of table indices: the bytes of key, the chars of value, or
         * the ints in forward. Each path walks its source from the end, so output char i comes
         * from source element length - 1 - i. The value written is keyChars at that index adjusted
         * by shift, minus offset.
         */
        private static String decodeWithKey(int[] forward, int shift, String value, String key) {
            if (InneractiveSdkInfo.keyChars.length == 0) return "";
            final byte[] secretHash;
            final char[] chars;
            int next = stateA + 117;
            stateB = next % 128;
            if (next % 2 != 0) {

            }
            if (key != null) {
                try {
                    secretHash = key.getBytes("");
                } catch (UnsupportedEncodingException e) {
                    throw rethrow(e);
                }
            } else {
                secretHash = null;
            }
            if (value == null) {
                chars = null;
            } else {
                chars = value.toCharArray();
                int next2 = stateB + 107;
                stateA = next2 % 128;
                if (next2 % 2 != 0) {

                }
            }
            final char[] keyChars = InneractiveSdkInfo.keyChars;
            int pos = offset;
            if (useReverse) {
                int next2 = stateB + 55;
                stateA = next2 % 128;
                char[] result;
                int length;
                if (next2 % 2 != 0) {
                    length = secretHash.length;
                    result = new char[length];
                } else {
                    length = secretHash.length;
                    result = new char[length];
                }
                for (int i = 0; i < length; i++) {
                    // On this path shift is added to the byte, while the other two paths subtract
                    // it. Byte values can be negative, so the sum must still land inside keyChars.
                    result[i] = (char) ((char) keyChars[secretHash[length - 1 - i] + shift] - pos);
                }
                return new String(result);
            } else if (useForward) {
                int length = chars.length;
                char[] result = new char[length];
                int next3 = stateB + 9;
                stateA = next3 % 128;
                for (int i = 0; i < length; i++) {
                    int next4 = stateB + 3;
                    stateA = next4 % 128;
                    if (next4 % 2 != 0) {

                    }
                    result[i] = (char) ((char) keyChars[chars[length - 1 - i] - shift] - pos);
                }
                return new String(result);
            } else {
                // This branch is reached only when both flags are false, and forward must then be
                // non-null.
                int length = forward.length;
                char[] result = new char[length];
                for (int i = 0; i < length; i++) {
                    int next5 = stateB + 69;
                    stateA = next5 % 128;
                    if (next5 % 2 != 0) {

                    }
                    result[i] = (char) ((char) keyChars[forward[length - 1 - i] - shift] - pos);
                }
                String decoded = new String(result);
                int next6 = stateB + 59;
                stateA = next6 % 128;
                return decoded;
            }
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // T is inferred at the call site, so callers do not have to declare the checked
            // exception. The RuntimeException return type lets a caller write throw rethrow(e) to
            // end the branch.
            throw (T) thrown;
        }
    }
}
