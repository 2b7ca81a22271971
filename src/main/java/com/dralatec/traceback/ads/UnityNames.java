/*
 * Groups three SdkInfo implementations, each pairing a decoded name with one imported Unity ads
 * class. Every getter updates two static counters, cursor and alternate, that belong to its own
 * nested class. In the lookups that branch on a counter, the counter's parity picks the argument
 * passed to the decoder, so the name can depend on how many earlier calls were made. The decoders
 * build chars from a static table according to a params array or int blocks, and any exception,
 * including a checked one, reaches the caller unchanged.
 */
package com.dralatec.traceback.ads;

import com.unity3d.ads2.UnityAds;
import com.unity3d.services.monetization.UnityMonetization;

public final class UnityNames {
    public static final class UnityAdsClassLookup implements SdkInfo {
        // Counters that change on every call.
        private static int cursor = 0;
        private static int alternate = 1;
        private static char[] charTable = {};

        @Override
        public final String getSdkName() {
            int step = alternate + 21;
            cursor = step % 128;
            String decodeBytes;
            // The parity of step chooses whether decodeBytes reverses its chars. Consecutive calls
            // can therefore take different branches.
            if (step % 2 != 0) {
                decodeBytes = decodeBytes("", new int[]{}, false).intern();
            } else {
                decodeBytes = decodeBytes("", new int[]{}, true).intern();
            }
            return decodeBytes;
        }

        @Override
        public final Class getSdkClass() {
            int step = alternate + 37;
            cursor = step % 128;
            return UnityAds.class;
        }

        // Params: start in charTable, length, value to subtract, rotation.
        private static String decodeBytes(String str, int[] params, boolean reverse) {
            // If params is empty, decodeBytes returns early and reads no table. Otherwise params
            // needs at least four entries.
            if (params.length == 0) return "";
            try {
                int step = alternate + 53;
                cursor = step % 128;
                Object bytes;
                if (str != null) {
                    // ISO-8859-1 maps each char to one byte. The checked exception it declares is
                    // routed through sneakyThrow below.
                    bytes = str.getBytes("ISO-8859-1");
                } else {
                    bytes = str;
                }
                byte[] byteFlags = (byte[]) bytes;
                int start = params[0];
                int length = params[1];
                int subtract = params[2];
                int rotate = params[3];
                char[] table = charTable;
                char[] cArr = new char[length];
                // start plus length must lie inside charTable. An out-of-range copy throws, and
                // the exception is rethrown unchanged.
                System.arraycopy(table, start, cArr, 0, length);
                if (byteFlags != null) {
                    char[] decoded = new char[length];
                    char c = '\0';
                    // Each char depends on the one decoded before it. The flag byte adds 1, which
                    // must come from a byteFlags at least length long. For example, with table
                    // chars [3,5] and flags [1,0], the first char is (3<<1)+1-0 = 7 and the second
                    // is (5<<1)-7 = 3.
                    for (int index = 0; index < length; index++) {
                        if (byteFlags[index] == 1) {
                            decoded[index] = (char) (((cArr[index] << 1) + 1) - c);
                        } else {
                            decoded[index] = (char) ((cArr[index] << 1) - c);
                        }
                        c = decoded[index];
                    }
                    cArr = decoded;
                }
                // This rotates left by rotate positions, which must not exceed length. For
                // example, "abcde" rotated by 2 copies "ab" to the last two slots and "cde" to the
                // front, giving "cdeab".
                if (rotate > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(cArr, 0, copy, 0, length);
                    System.arraycopy(copy, 0, cArr, length - rotate, rotate);
                    System.arraycopy(copy, rotate, cArr, 0, length - rotate);
                }
                if (reverse) {
                    step = cursor + 115;
                    alternate = step % 128;
                    char[] reversed = new char[length];
                    for (int index = 0; index < length; index++) {
                        reversed[index] = cArr[length - index - 1];
                    }
                    cArr = reversed;
                }
                // params[2] is the same value as subtract. Char subtraction wraps modulo 65536, so
                // a char smaller than subtract becomes a large value.
                if (subtract > 0) {
                    for (int index = 0; index < length; index++) {
                        cArr[index] -= params[2];
                    }
                }
                return new String(cArr);
            } catch (Throwable thrown) {
                // The only checked exception possible here is UnsupportedEncodingException. It and
                // any runtime failure from bad params leave the method as they are.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased, so the original throwable object is thrown. The
            // RuntimeException return type only lets callers write throw sneakyThrow(...), and
            // nothing is ever returned.
            throw (T) thrown;
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    public static final class UnityMonetizationClassLookup implements SdkInfo {
        // Counters that change on every call.
        private static int cursor = 0;
        private static int alternate = 1;
        private static char[] charTable = {};

        @Override
        public final String getSdkName() {
            int step = alternate + 21;
            cursor = step % 128;
            // Unlike the lookup above, this decoder is always called with reverse false, whatever
            // the counters hold.
            String decodeChars = decodeChars("", new int[]{}, false).intern();
            step = cursor + 79;
            alternate = step % 128;
            return decodeChars;
        }

        @Override
        public final Class getSdkClass() {
            int step = alternate + 11;
            cursor = step % 128;
            Class<UnityMonetization> cls = UnityMonetization.class;
            step = cursor + 67;
            alternate = step % 128;
            return cls;
        }

        // Params: start in charTable, length, value to subtract, rotation.
        private static String decodeChars(String str, int[] params, boolean reverse) {
            // This decoder runs the same pipeline as decodeBytes: chained doubling with flags,
            // left rotation, optional reversal, then subtraction. The differences are that it
            // reuses the copied array when no flags are given and that it touches the counters in
            // other places.
            if (params.length == 0) return "";
            try {
                int step;
                Object bytes;
                if (str != null) {
                    step = cursor + 53;
                    alternate = step % 128;
                    bytes = str.getBytes("ISO-8859-1");
                } else {
                    bytes = str;
                }
                byte[] byteFlags = (byte[]) bytes;
                int start = params[0];
                int length = params[1];
                int subtract = params[2];
                int rotate = params[3];
                char[] cArr = charTable;
                char[] copied = new char[length];
                // The copy means charTable itself is never changed by the in-place rotation and
                // subtraction that follow.
                System.arraycopy(cArr, start, copied, 0, length);
                char[] cArr2;
                if (byteFlags != null) {
                    cArr2 = new char[length];
                    char c = '\0';
                    for (int index = 0; index < length; index++) {
                        if (byteFlags[index] == 1) {
                            // Here too, each output char is twice the table char, plus the flag
                            // bit, minus the previous output char.
                            cArr2[index] = (char) (((copied[index] << 1) + 1) - c);
                        } else {
                            cArr2[index] = (char) ((copied[index] << 1) - c);
                            step = cursor + 111;
                            alternate = step % 128;
                        }
                        c = cArr2[index];
                    }
                } else {
                    cArr2 = copied;
                }
                if (rotate > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(cArr2, 0, copy, 0, length);
                    System.arraycopy(copy, 0, cArr2, length - rotate, rotate);
                    System.arraycopy(copy, rotate, cArr2, 0, length - rotate);
                }
                char[] ordered;
                if (reverse) {
                    step = alternate + 71;
                    cursor = step % 128;
                    ordered = new char[length];
                    for (int index = 0; index < length; index++) {
                        ordered[index] = cArr2[length - index - 1];
                    }
                } else {
                    ordered = cArr2;
                }
                if (subtract > 0) {
                    step = alternate + 59;
                    cursor = step % 128;
                    int index = 0;
                    while (index < length) {
                        // Here as well, params[2] and subtract hold the same value. The counter
                        // updates inside the loop do not affect the chars.
                        ordered[index] -= params[2];
                        index++;
                        step = alternate + 3;
                        cursor = step % 128;
                    }
                }
                return new String(ordered);
            } catch (Throwable thrown) {
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    public static final class LegacyUnityAdsClassLookup implements SdkInfo {
        // Counters that change on every call.
        private static int cursor = 0;
        private static int alternate = 1;
        private static int[] intTable = {};

        @Override
        public final String getSdkName() {
            int step = cursor + 21;
            alternate = step % 128;
            String decodeInts;
            // The parity of step chooses the length argument: 92 or 24 chars are kept from the
            // decoded output.
            if (step % 2 == 0) {
                decodeInts = decodeInts(new int[]{}, 92).intern();
            } else {
                decodeInts = decodeInts(new int[]{}, 24).intern();
            }
            return decodeInts;
        }

        @Override
        public final Class getSdkClass() {
            int step = alternate + 33;
            cursor = step % 128;
            Class<com.unity3d.ads.UnityAds> cls = com.unity3d.ads.UnityAds.class;
            step = cursor + 39;
            alternate = step % 128;
            return cls;
        }

        // Deciphers the ints two at a time as four-char blocks and keeps length chars.
        private static String decodeInts(int[] iArr, int length) {
            // When iArr holds ints, its length must be even, because each pass reads iArr[i4+1].
            if (iArr.length == 0) return "";
            int step = alternate + 43;
            cursor = step % 128;
            char[] cArr = new char[4];
            // Each int yields two chars, so the buffer holds twice iArr.length chars. The length
            // argument must not exceed that size, or the String constructor throws.
            char[] cArr2 = new char[iArr.length << 1];
            // A clone of intTable is passed to cipherBlock, so the static table itself is never
            // handed over.
            int[] iArr2 = (int[]) intTable.clone();
            step = cursor + 75;
            alternate = step % 128;
            int i4 = 0;
            while (i4 < iArr.length) {
                // The high 16 bits of an int come first and its low 16 bits second. For example,
                // 0x00010002 gives chars 1 and 2.
                cArr[0] = (char) (iArr[i4] >> 16);
                cArr[1] = (char) iArr[i4];
                cArr[2] = (char) (iArr[i4 + 1] >> 16);
                cArr[3] = (char) iArr[i4 + 1];
                BlowfishCipher.cipherBlock(cArr, iArr2, false);
                // i4 advances by two ints per block, so the block's four chars start at output
                // index i4*2.
                cArr2[i4 << 1] = cArr[0];
                cArr2[(i4 << 1) + 1] = cArr[1];
                cArr2[(i4 << 1) + 2] = cArr[2];
                cArr2[(i4 << 1) + 3] = cArr[3];
                i4 += 2;
            }
            String result = new String(cArr2, 0, length);
            step = alternate + 115;
            cursor = step % 128;
            return result;
        }
    }
}
