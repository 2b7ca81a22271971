/*
 * Provides two SdkInfo implementations, each pairing a decoded name with one imported Vungle
 * class. Each nested class keeps its own static counters, which every getter and decoder updates.
 * In the first lookup, the counter's parity picks the offset and length used to decode the name.
 * The second decodes by indexing its static char table with codes read back to front and then
 * subtracting a fixed shift.
 */
package com.dralatec.traceback.ads;

import com.vungle.publisher.VunglePub;
import com.vungle.warren.Vungle;

public final class VungleNames {
    public static final class VungleClassNameLookup implements SdkInfo {
        // Counters that change on every call.
        private static int cursor = 0;
        private static int seed = 1;
        private static char[] charTable = {};
        private static long xorKey = -3078875249641162481L;

        @Override
        public final String getSdkName() {
            int step = seed + 59;
            cursor = step % 128;
            String s;
            // An odd step reads 100 chars from offset 1, and an even step reads 24 chars from
            // offset 0. So the name returned can alternate between calls.
            if (step % 2 != 0) {
                s = decodeString(1, '\u0c9a', 100).intern();
            } else {
                s = decodeString(0, '\u0c9a', 24).intern();
            }
            step = cursor + 73;
            seed = step % 128;
            return s;
        }

        @Override
        public final Class getSdkClass() {
            int step = cursor + 3;
            seed = step % 128;
            Class<Vungle> cls = Vungle.class;
            step = cursor + 55;
            seed = step % 128;
            return cls;
        }

        // Decodes length chars of charTable starting at offset with the xor key.
        private static String decodeString(int offset, char key, int length) {
            // If charTable is empty, the decoder returns immediately. Otherwise offset plus length
            // must stay within the table.
            if (charTable.length == 0) return "";
            char[] chars = new char[length];
            int index = 0;
            while (index < length) {
                int step = cursor + 3;
                seed = step % 128;
                // index * xorKey is a long product. After the two xors, only the low 16 bits
                // survive the char cast, and at index 0 the char is just the table char xor key.
                chars[index] = (char) (int) (charTable[offset + index] ^ index * xorKey ^ key);
                index++;
            }
            String result = new String(chars);
            int step = cursor + 93;
            seed = step % 128;
            return result;
        }

        private int baseHashCode() {
            return super.hashCode();
        }
    }

    public static final class VunglePubClassLookup implements SdkInfo {
        // Counters that change on every call.
        private static int cursor = 0;
        private static int altCursor = 1;
        private static int shift = 100;
        private static char[] charTable = {};
        private static boolean useForward = true;
        private static boolean useReverse = true;

        @Override
        public final String getSdkName() {
            int step = altCursor + 113;
            cursor = step % 128;
            // The int[] and String arguments are null. That is valid only because, while
            // useReverse is true, decodeWithKey reads from bytesText alone.
            String decodeWithKey = decodeWithKey(null, null, 127, "").intern();
            step = altCursor + 7;
            cursor = step % 128;
            return decodeWithKey;
        }

        @Override
        public final Class getSdkClass() {
            int step = altCursor + 17;
            cursor = step % 128;
            Class<VunglePub> cls = VunglePub.class;
            step = altCursor + 11;
            cursor = step % 128;
            return cls;
        }

        // Maps the codes, read back to front, through charTable and subtracts shift.
        private static String decodeWithKey(int[] codes, String text, int offset, String bytesText) {
            try {
                Object bytes;
                if (bytesText != null) {
                    int step = altCursor + 21;
                    cursor = step % 128;
                    bytes = bytesText.getBytes("ISO-8859-1");
                } else {
                    bytes = bytesText;
                }
                byte[] byteCodes = (byte[]) bytes;
                char[] charArray = text != null ? text.toCharArray() : null;
                char[] table = charTable;
                // shift is subtracted from every looked-up table char, so table entries must be at
                // least shift to avoid wrapping.
                int base = shift;
                // useReverse is private, starts true and is never assigned, so decoding always
                // takes this path.
                if (useReverse) {
                    int length = byteCodes.length;
                    char[] result = new char[length];
                    for (int index = 0; index < length; index++) {
                        int step = altCursor + 87;
                        cursor = step % 128;
                        // Bytes are signed, so a byte above 127 indexes below offset. For example,
                        // with offset 127, bytes [2,5] give table[132]-100 and then
                        // table[129]-100, and a byte of -127 indexes table[0].
                        result[index] = (char) (table[byteCodes[length - 1 - index] + offset] - base);
                    }
                    return new String(result);
                } else if (useForward) {
                    int step = cursor + 55;
                    altCursor = step % 128;
                    int length = charArray.length;
                    char[] result = new char[length];
                    for (int index = 0; index < length; index++) {
                        result[index] = (char) (table[charArray[length - 1 - index] - offset] - base);
                    }
                    return new String(result);
                } else {
                    int length = codes.length;
                    char[] result = new char[length];
                    int step = altCursor + 85;
                    cursor = step % 128;
                    for (int index = 0; index < length; index++) {
                        result[index] = (char) (table[codes[length - 1 - index] - offset] - base);
                    }
                    return new String(result);
                }
            } catch (Throwable thrown) {
                // The checked encoding exception, as well as any index or null failure in the
                // branches, reaches the caller unchanged.
                throw sneakyThrow(thrown);
            }
        }

        // Rethrows any throwable unchanged without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
