/*
 * Supplies an SDK name and the Values class through SdkInfo. getSdkName decodes its name with
 * decodeString, which maps each input unit through the static char table and subtracts keyOffset.
 * The useBytesPath and useCharsPath flags choose whether byte, char or int codes are read. counter
 * and stateIndex are updated modulo 128 on each call, and getSdkName interns the result.
 */
package com.dralatec.traceback.ads;

import com.smaato.soma.bannerutilities.constant.Values;

public final class ValuesKeyProvider implements SdkInfo {
    private static int counter = 0, stateIndex = 1, keyOffset = 200;
    private static char[] charTable = {};
    private static boolean useCharsPath = true;
    private static boolean useBytesPath = true;

    @Override
    public final String getSdkName() {
        int i = counter + 27;
        stateIndex = i % 128;
        // With counter 0, i is 27, which is odd, so 'B' is chosen and the call with offset 127
        // runs; an even i picks '\r' and offset 35.
        String str = (i % 2 == 0 ? '\r' : 'B') != 'B' ? decodeString(null, 35, null, "") : decodeString(null, 127, null, "");
        str = str.intern();
        return str;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final Class getSdkClass() {
        int i = counter + 61;
        stateIndex = i % 128;
        int i2 = i % 2 == 0 ? 1 : 0;
        Class resultClass = Values.class;
        int i3 = counter + 121;
        stateIndex = i3 % 128;
        return resultClass;
    }

    // Decodes a string through the char table, from bytes, chars or codes depending on the flags.
    private static String decodeString(int[] codes, int offset, String charSource, String byteSource) {
        // An empty char table makes the method return an empty string before any source is read.
        if (charTable.length == 0) return "";
        try {
            int index = 0;
            Object obj;
            if (byteSource != null) {
                obj = byteSource.getBytes("");
                int state = stateIndex + 37;
                counter = state % 128;
            } else {
                obj = byteSource;
            }
            byte[] bytes = (byte[]) obj;
            char[] chars = charSource != null ? charSource.toCharArray() : null;
            char[] table = charTable;
            int shift = keyOffset;
            String result;
            // The byte flag is tested first, so while both flags are true the byte path runs and
            // the char and code paths are skipped.
            if (useBytesPath) {
                int state = counter + 83;
                stateIndex = state % 128;
                int length = bytes.length;
                char[] decoded = new char[length];
                for (; index < length; index++) {
                    // Bytes are read from last to first; each byte plus offset indexes the table,
                    // and that table char minus keyOffset (200) becomes the next output char, so
                    // the output is reversed relative to the input.
                    decoded[index] = (char) (table[bytes[length - 1 - index] + offset] - shift);
                }
                result = new String(decoded);
            } else if (useCharsPath) {
                int length = chars.length;
                char[] decoded = new char[length];
                while (index < length) {
                    int state = counter + 11;
                    stateIndex = state % 128;
                    // The char path subtracts offset from each source char instead of adding it,
                    // and still reads the source from its end.
                    decoded[index] = (char) (table[chars[length - 1 - index] - offset] - shift);
                    index++;
                }
                result = new String(decoded);
            } else {
                int length = codes.length;
                char[] decoded = new char[length];
                int state = counter + 61;
                stateIndex = state % 128;
                for (; index < length; index++) {
                    // Int codes are read last to first and offset down like chars.
                    decoded[index] = (char) (table[codes[length - 1 - index] - offset] - shift);
                }
                result = new String(decoded);
            }
            return result;
        } catch (Throwable e) {
            // Any failure, including a checked encoding exception from getBytes, is passed on
            // unchanged through rethrow.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
