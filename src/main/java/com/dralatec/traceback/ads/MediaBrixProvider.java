/*
 * Supplies one advertising SDK's display name and entry class through SdkInfo. decode builds the
 * name from a seed char and a run of deltas read backwards from byteTable, or from shortTable when
 * byteTable is null. Each delta is offset by addKey and xored with xorKey before it is added to
 * the previous char. getSdkName picks one of two argument sets from the parity of savedState + 27.
 * getSdkClass returns the imported service class literal.
 */
package com.dralatec.traceback.ads;

import com.mediabrix.android.service.MediaBrixService;

// This class decodes the name and class of an advertising network when needed.
public final class MediaBrixProvider implements SdkInfo {
    private static int savedState = 0;
    private static int nextState = 1;
    private static byte[] byteTable = new byte[]{};
    private static short[] shortTable;
    private static int seedA = -256170541;
    private static int offset = 97;
    private static int baseIndex = -472171076;

    @Override
    public final String getSdkName() {
        int state = savedState + 27;
        nextState = state % 128;
        String sdkName;
        switch (state % 2 == 0 ? 84 : 43) {
            case 84:
                // Both calls pass index 472171076, which cancels baseIndex so that table positions
                // start at 0; count becomes length + offset, here 98 + 97 = 195 or -51 + 97 = 46.
                sdkName = decode(98, 472171076, (byte) 1, (short) 0, 256170640).intern();
                break;
            default:
                sdkName = decode(-51, 472171076, (byte) 0, (short) 0, 256170640).intern();
                break;
        }
        return sdkName;
    }

    @Override
    public final Class getSdkClass() {
        int state = savedState + 123;
        nextState = state % 128;
        return MediaBrixService.class;
    }

    // Builds the string from a seed char plus running deltas read backwards from a table.
    private static String decode(int length, int index, byte xorKey, short addKey, int firstChar) {
        if (byteTable.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        int count = length + offset;
        int fromTable;
        // A count of -1, which means a length of -98, makes decode read the real count from the
        // table at baseIndex + index.
        if (count == -1) {
            fromTable = 1;
        } else {
            fromTable = 0;
        }
        switch (fromTable != 0 ? 38 : 65) {
            case 38:
                if (byteTable != null) {
                    int state = nextState + 113;
                    savedState = state % 128;
                    if (state % 2 != 0) {}
                    count = (byte) (byteTable[baseIndex + index] + offset);
                    break;
                }
                count = (short) (shortTable[baseIndex + index] + offset);
                break;
            default:
                break;
        }
        switch (count > 0 ? 0 : 1) {
            case 0:
                {
                    // Because index cancels baseIndex, reading starts at count - 2. When the count
                    // came from the table it starts at count - 1, which skips the stored count at
                    // position 0. For count 46 the loop reads positions 44 down to 0, giving 45
                    // deltas after the seed char.
                    int start = baseIndex + (index + count - 2);
                    int extra;
                    if (fromTable != 0) {
                        extra = 1;
                    } else {
                        int state = savedState + 31;
                        nextState = state % 128;
                        if (state % 2 == 0) {}
                        extra = 0;
                    }
                    int pos = start + extra;
                    char c = (char) (seedA + firstChar);
                    sb.append(c);
                    int counter = 1;
                    while (true) {
                        switch (counter < count ? 0 : 1) {
                            case 0:
                                {
                                    int state = nextState + 29;
                                    savedState = state % 128;
                                    if (state % 2 != 0) {}
                                    int nextPos;
                                    if (byteTable != null) {
                                        int tableState = nextState + 17;
                                        savedState = tableState % 128;
                                        if (tableState % 2 != 0) {}
                                        byte[] bytes = byteTable;
                                        nextPos = pos - 1;
                                        // The delta is cut to a byte after addKey is added, then
                                        // xored with xorKey and added to the previous char, so
                                        // each char depends on every char before it.
                                        c = (char) (((byte) (bytes[pos] + addKey) ^ xorKey) + c);
                                    } else {
                                        short[] shorts = shortTable;
                                        nextPos = pos - 1;
                                        c = (char) (((short) (shorts[pos] + addKey) ^ xorKey) + c);
                                    }
                                    sb.append(c);
                                    counter++;
                                    pos = nextPos;
                                    continue;
                                }
                            default:
                                return sb.toString();
                        }
                    }
                }
            default:
                break;
        }
        // A count of zero or less appends nothing, so the builder is returned empty.
        return sb.toString();
    }
}
