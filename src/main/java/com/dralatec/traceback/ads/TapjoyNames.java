/*
 * Supplies an SdkInfo implementation that pairs a name, decoded from a char string when it is
 * called, with the imported Tapjoy class. Both getters and the decoder update the shared static
 * counters cursor and alternate. No returned value depends on those counters, so the order of
 * calls does not change any result.
 */
package com.dralatec.traceback.ads;

import com.tapjoy.Tapjoy;

public final class TapjoyNames implements SdkInfo {
    // Counters that change on every call.
    private static int cursor = 0;
    private static int alternate = 1;
    /**
     * This value is xored into every decoded char, and the char cast keeps only its low 16 bits.
     */
    private static long xorKey = -8919472604194115406L;

    @Override
    public final String getSdkName() {
        int step = cursor + 59;
        alternate = step % 128;
        // The decoded name is interned, so repeated calls return one String instance for equal
        // contents.
        String decodeXor = decodeXor("").intern();
        step = alternate + 5;
        cursor = step % 128;
        return decodeXor;
    }

    @Override
    public final Class getSdkClass() {
        int step = cursor + 77;
        alternate = step % 128;
        Class<Tapjoy> cls = Tapjoy.class;
        step = alternate + 53;
        cursor = step % 128;
        return cls;
    }

    // The first char is the key for the remaining chars.
    private static String decodeXor(String str) {
        int step = alternate + 77;
        cursor = step % 128;
        char[] cArr;
        if (str != null) {
            cArr = str.toCharArray();
            step = alternate + 33;
            cursor = step % 128;
        } else {
            cArr = null;
        }
        if (cArr.length == 0) return "";
        char c = cArr[0];
        char[] cArr2 = new char[cArr.length - 1];
        for (int i = 1; i < cArr.length; i++) {
            step = cursor + 85;
            alternate = step % 128;
            // Output char i-1 is input char i xor (i times the first char) xor xorKey. The key
            // char at index 0 is never emitted, so the result is one char shorter than the input.
            cArr2[i - 1] = (char) (int) (cArr[i] ^ i * c ^ xorKey);
        }
        String result = new String(cArr2);
        step = cursor + 101;
        alternate = step % 128;
        return result;
    }

    private int baseHashCode() {
        return super.hashCode();
    }
}
