/*
 * Supplies an SDK name and the Presage class through SdkInfo: getSdkName decodes its name with
 * decodeString from the static byte or short table and interns it, and getSdkClass returns the
 * class directly. Each method adds a constant to one of counter and stateIndex and stores the sum
 * modulo 128 in the other, and the parity of that sum in getSdkName picks the decodeString
 * arguments.
 */
package com.dralatec.traceback.ads;

import io.presage.Presage;

public final class PresageKeyProvider implements SdkInfo {
    private static short[] shortTable;
    private static int counter = 0, stateIndex = 1;
    private static byte[] byteTable = {};
    private static int charBase = -142148787, lengthOffset = 53, indexBase = -386963234;

    @Override
    public final String getSdkName() {
        int i = stateIndex + 13;
        counter = i % 128;
        // With stateIndex 1, i is 14, which is even, so the ternary yields 3 rather than 'R' and
        // the call with length seed -35 runs; an odd i takes the call with seed 76.
        String str = (i % 2 != 0 ? 'R' : 3) == 'R' ? decodeString(76, 386963234, (byte) 0, (short) 1, 142148892) : decodeString(-35, 386963234, (byte) 0, (short) 0, 142148892);
        return str.intern();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final Class getSdkClass() {
        int i = counter + 105;
        stateIndex = i % 128;
        boolean z = i % 2 == 0;
        Class<Presage> value = Presage.class;
        int i2 = stateIndex + 47;
        counter = i2 % 128;
        return value;
    }

    // Decodes a string whose characters are built up from the byte or short table.
    private static String decodeString(int lengthSeed, int start, byte mask, short delta, int firstChar) {
        // Returns an empty string at once when the byte table has no entries.
        if (byteTable.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        int length = lengthSeed + lengthOffset;
        // A length of -1 signals that the length is stored in the table at indexBase plus start.
        int fromTable = length == -1 ? 1 : 0;
        if (fromTable != 0) {
            if (byteTable == null) {
                length = (short) (shortTable[indexBase + start] + lengthOffset);
            } else {
                int state = stateIndex + 53;
                counter = state % 128;
                length = (byte) (byteTable[indexBase + start] + lengthOffset);
            }
        }
        if (length > 0) {
            // Reading starts at the last table slot of the string and moves down by one, skipping
            // the length slot when one was read.
            int position = indexBase + (start + length - 2) + (fromTable != 0 ? 1 : 0);
            char c = (char) (charBase + firstChar);
            sb.append(c);
            for (int i = 1; i < length; i++) {
                int state = stateIndex + 119;
                counter = state % 128;
                boolean useBytes = byteTable != null;
                int next = position - 1;
                if (useBytes) {
                    // Each character adds the shifted, masked table entry to the one before,
                    // starting from charBase plus firstChar.
                    c = (char) (((byte) (byteTable[position] + delta) ^ mask) + c);
                } else {
                    c = (char) (((short) (shortTable[position] + delta) ^ mask) + c);
                }
                sb.append(c);
                position = next;
            }
        }
        return sb.toString();
    }
}
