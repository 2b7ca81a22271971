package com.dralatec.traceback.ads;

import com.mopub.common.MoPub;

// This class decodes the name and class of an advertising network when needed.
public final class MoPubProvider implements SdkInfo {
    private static int savedState = 0;
    private static int nextState = 1;
    private static char[] keyTable = new char[]{};
    private static char keyChar = '\u0004';

    @Override
    public final String getSdkName() {
        int state = savedState + 67;
        nextState = state % 128;
        String sdkName;
        switch (state % 2 == 0 ? 0 : 1) {
            case 1:
                sdkName = decode("", 22, (byte) 19).intern();
                break;
            default:
                sdkName = decode("", 115, (byte) 98).intern();
                break;
        }
        return sdkName;
    }

    @Override
    public final Class getSdkClass() {
        int state = nextState + 7;
        savedState = state % 128;
        int exitState = nextState + 37;
        savedState = exitState % 128;
        if (exitState % 2 != 0) {}
        return MoPub.class;
    }

    // Decodes char pairs through a square key table; equal pairs are only shifted.
    private static String decode(String str, int length, byte shift) {
        int longEnough = 1;
        Object source;
        switch (str != null ? 97 : 5) {
            case 97:
                source = str.toCharArray();
                break;
            default:
                source = str;
                break;
        }
        char[] chars = (char[]) source;
        if (chars.length == 0) return "";
        char[] table = keyTable;
        char size = keyChar;
        char[] result = new char[length];
        switch (length % 2 != 0 ? 0 : 1) {
            case 0:
                {
                    int state = nextState + 97;
                    savedState = state % 128;
                    if (state % 2 != 0) {}
                    length--;
                    result[length] = (char) (chars[length] - shift);
                    break;
                }
            default:
                break;
        }
        switch (length <= 1 ? 0 : longEnough) {
            case 0:
                break;
            default:
                {
                    int state = nextState + 119;
                    savedState = state % 128;
                    if (state % 2 != 0) {}
                    for (int pos = 0; pos < length; pos += 2) {
                        int loopState = savedState + 15;
                        nextState = loopState % 128;
                        char first;
                        char second;
                        samePair: {
                            first = chars[pos];
                            second = chars[pos + 1];
                            switch (first == second ? 53 : 11) {
                                case 53:
                                    break samePair;
                                default:
                                    break;
                            }
                            int firstRow = IntMath.divide(first, size);
                            int firstCol = IntMath.remainder(first, size);
                            int secondRow = IntMath.divide(second, size);
                            int secondCol = IntMath.remainder(second, size);
                            if (firstCol == secondCol) {
                                int firstShifted = IntMath.wrapIndex(firstRow, size);
                                int secondShifted = IntMath.wrapIndex(secondRow, size);
                                int firstIndex = IntMath.multiplyAdd(firstShifted, firstCol, size);
                                int secondIndex = IntMath.multiplyAdd(secondShifted, secondCol, size);
                                result[pos] = table[firstIndex];
                                result[pos + 1] = table[secondIndex];
                                continue;
                            }
                            if (firstRow == secondRow) {
                                int firstShifted = IntMath.wrapIndex(firstCol, size);
                                int secondShifted = IntMath.wrapIndex(secondCol, size);
                                int firstIndex = IntMath.multiplyAdd(firstRow, firstShifted, size);
                                int secondIndex = IntMath.multiplyAdd(secondRow, secondShifted, size);
                                result[pos] = table[firstIndex];
                                result[pos + 1] = table[secondIndex];
                                continue;
                            }
                            int firstIndex = IntMath.multiplyAdd(firstRow, secondCol, size);
                            int secondIndex = IntMath.multiplyAdd(secondRow, firstCol, size);
                            result[pos] = table[firstIndex];
                            result[pos + 1] = table[secondIndex];
                            continue;
                        }
                        int sameState = nextState + 51;
                        savedState = sameState % 128;
                        result[pos] = (char) (first - shift);
                        result[pos + 1] = (char) (second - shift);
                    }
                    break;
                }
        }
        return new String(result);
    }
}
