/*
 * Supplies an SDK name and class through the SdkInfo interface: getSdkClass returns the AdManager
 * class directly, while getSdkName builds its name with decodeString from the static byte or short
 * table and then interns it. Each method adds a constant to counter or stateIndex and stores the
 * sum modulo 128 in the other, so both fields stay between 0 and 127. In getSdkName the parity of
 * that sum picks which set of decodeString arguments is used.
 */
package com.dralatec.traceback.ads;

import com.rfm.sdk.AdManager;

public final class AdManagerKeyProvider implements SdkInfo {
    private static short[] shortTable;
    private static int counter = 0, stateIndex = 1;
    private static byte[] byteTable = {};
    private static int charBase = 1766225677, lengthOffset = 53, indexBase = -1321685277;

    @Override
    public final String getSdkName() {
        int i = counter + 17;
        stateIndex = i % 128;
        // The parity of i picks the arguments; for example, counter 0 gives i 17, which is odd, so
        // '^' is chosen and the call with length seed -32 runs, while an even i takes the call
        // with seed 108.
        String str = (i % 2 != 0 ? '^' : 3) == '^' ? decodeString(-32, 1321685277, (byte) 0, (short) -45, -1766225578) : decodeString(108, 1321685277, (byte) 1, (short) 34, -1766225578);
        return str.intern();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final Class getSdkClass() {
        int i = counter + 125;
        stateIndex = i % 128;
        Class<AdManager> value = AdManager.class;
        return value;
    }

    // Decodes a string whose characters are built up from the byte or short table.
    private static String decodeString(int lengthSeed, int start, byte mask, short delta, int firstChar) {
        // Returns an empty string at once when the byte table has no entries, before any table
        // index is read.
        if (byteTable.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        int length = lengthSeed + lengthOffset;
        int fromTable;
        // A length of -1 means the real length is read from the table entry at indexBase plus
        // start rather than taken from the seed.
        if (length == -1) {
            int state = counter + 73;
            stateIndex = state % 128;
            fromTable = 1;
        } else {
            fromTable = 0;
        }
        if (fromTable != 0) {
            if (byteTable == null) {
                short value = (short) (shortTable[indexBase + start] + lengthOffset);
                int state = stateIndex + 103;
                counter = state % 128;
                length = value;
            } else {
                int state = stateIndex + 43;
                counter = state % 128;
                length = (byte) (byteTable[indexBase + start] + lengthOffset);
            }
        }
        if (length > 0) {
            // Characters are read backward, from the last table slot of this string down by one
            // per step; the extra 1 skips the slot that held the length.
            int position = indexBase + (start + length - 2) + (fromTable != 0 ? 1 : 0);
            char c = (char) (charBase + firstChar);
            sb.append(c);
            for (int i = 1; i < length; i++) {
                int state = stateIndex + 19;
                counter = state % 128;
                boolean useBytes = byteTable != null;
                int next = position - 1;
                if (useBytes) {
                    // Each character is the previous one plus the shifted, masked table entry, so
                    // the string is a running sum that starts at charBase plus firstChar.
                    c = (char) (((byte) (byteTable[position] + delta) ^ mask) + c);
                } else {
                    c = (char) (((short) (shortTable[position] + delta) ^ mask) + c);
                    int step = counter + 41;
                    stateIndex = step % 128;
                }
                sb.append(c);
                position = next;
            }
        }
        return sb.toString();
    }
}
