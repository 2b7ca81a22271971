/*
 * Supplies an SDK name and the YouAPPi class through SdkInfo. getSdkName decodes its name with
 * decodeString, which looks each input unit up in the static char table and subtracts keyOffset.
 * useBytesPath and useForwardOrder choose between byte, char and int code sources. counter and
 * stateIndex are updated modulo 128 on each call, and the decoded name is interned.
 */
package com.dralatec.traceback.ads;

import com.youappi.sdk.YouAPPi;

public final class YouAppiKeyProvider implements SdkInfo {
    private static int counter = 0, stateIndex = 1;
    private static int keyOffset = 140;
    private static char[] charTable = {};
    private static boolean useForwardOrder = true;
    private static boolean useBytesPath = true;

    @Override
    public final String getSdkName() {
        int i = stateIndex + 57;
        counter = i % 128;
        // With stateIndex 1, i is 58, which is even, so '*' is chosen, the comparison fails and
        // the call with offset 127 runs; an odd i picks 'U' and offset 124.
        String str = (i % 2 != 0 ? 'U' : '*') != '*' ? decodeString(null, null, 124,
                "") : decodeString(null, null, 127,
                "");
        str = str.intern();
        int i2 = stateIndex + 45;
        counter = i2 % 128;
        return str;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final Class getSdkClass() {
        int i = counter + 47;
        stateIndex = i % 128;
        Class<YouAPPi> value = YouAPPi.class;
        int i2 = counter + 25;
        stateIndex = i2 % 128;
        return value;
    }

    // Decodes a string through the char table, from bytes, chars or codes depending on the flags.
    private static String decodeString(int[] codes, String charSource, int offset, String byteSource) {
        // An empty char table returns an empty string before any source is converted.
        if (charTable.length == 0) return "";
        try {
            int index = 0;
            int state = counter + 73;
            stateIndex = state % 128;
            byte[] bytes;
            if (byteSource != null) {
                bytes = byteSource.getBytes("");
                int next = stateIndex + 85;
                counter = next % 128;
            } else {
                bytes = null;
            }
            char[] chars = charSource != null ? charSource.toCharArray() : null;
            char[] table = charTable;
            int shift = keyOffset;
            // The byte path is checked first and returns directly, so the later paths run only
            // when useBytesPath is false.
            if (useBytesPath) {
                int step = stateIndex + 75;
                counter = step % 128;
                int length = bytes.length;
                char[] decoded = new char[length];
                while (index < length) {
                    int loopState = counter + 47;
                    stateIndex = loopState % 128;
                    // Each byte, taken from the end backward, plus offset indexes the table, and
                    // the table char minus keyOffset (140) is stored, so the output reverses the
                    // input order.
                    decoded[index] = (char) (table[bytes[length - 1 - index] + offset] - shift);
                    index++;
                }
                return new String(decoded);
            }
            if (useForwardOrder) {
                int step = stateIndex + 81;
                counter = step % 128;
                int length = chars.length;
                char[] decoded = new char[length];
                while (index < length) {
                    // Chars are also taken from the end backward; here offset is subtracted from
                    // each char before indexing the table.
                    decoded[index] = (char) (table[chars[length - 1 - index] - offset] - shift);
                    index++;
                }
                return new String(decoded);
            }
            // Reached only when both flags are false; int codes are handled like chars, last to
            // first with offset subtracted.
            int length = codes.length;
            char[] decoded = new char[length];
            for (; index < length; index++) {
                decoded[index] = (char) (table[codes[length - 1 - index] - offset] - shift);
            }
            return new String(decoded);
        } catch (Throwable e) {
            // Any failure, including a checked encoding exception, is rethrown unchanged.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
