/*
 * Reports an ad SDK's display name and its service class through SdkInfo. getSdkName gets the name
 * from decode, which copies a slice of the shared encodedChars table and then undoes a per-char
 * bit step, a left rotation, an optional reversal and a fixed subtraction, in that order. The
 * static counters flowState and flowStep are read and rewritten on each call, and in getSdkName
 * their parity picks the reverse flag passed to decode. Any failure inside decode is rethrown
 * unchecked through sneakyThrow.
 */
package com.dralatec.traceback.ads;

import com.cloudtech.ads.core.CTService;

/**
 * Provides information on the ad SDK name and class that's integrated using advertising service.
 */
public final class AdServiceProvider implements SdkInfo {

    // Counters that only select which branch runs.
    private static int flowState = 0;
    private static int flowStep = 1;
    /**
     * Shared source table: decode copies params[1] chars from it, starting at index params[0].
     */
    private static char[] encodedChars = {};

    @Override
    public final String getSdkName() {
        int step = flowStep + 65;
        flowState = step % 128;
        String name;
        // Step parity picks the reverse flag; while flowStep is still 1, step is 66, which is
        // even, so case 1 runs and decode does not reverse.
        switch (step % 2 != 0 ? 0 : 1) {
            case 1:
                // intern() returns the pooled instance, so equal names share one String object.
                name = decode("",
                        new int[]{}, false).intern();
                break;
            default:
                name = decode("",
                        new int[]{}, true).intern();
                break;
        }
        int nextStep = flowStep + 5;
        flowState = nextStep % 128;
        return name;
    }

    @Override
    public final Class getSdkClass() {
        // The counter updates and empty ifs here have no effect on the returned class.
        int step = flowState + 3;
        flowStep = step % 128;
        if (step % 2 == 0) {}
        Class<CTService> serviceClass = CTService.class;
        int nextStep = flowState + 57;
        flowStep = nextStep % 128;
        if (nextStep % 2 == 0) {}
        return serviceClass;
    }

    // Decodes a string stored in encodedChars; params holds offset, length, shift and rotation.
    private static String decode(String s, int[] params, boolean reverse) {
        // Empty params returns "" before the table is touched; every call in this class passes an
        // empty array.
        if (params.length == 0) return "";
        try {
            Object bytes;
            // A null s leaves bits null, so the bit step below is skipped and only rotation,
            // reversal and shift apply.
            switch (s != null ? 57 : 40) {
                case 57:
                    {
                        bytes = s.getBytes("");
                        int step = flowState + 71;
                        flowStep = step % 128;
                        if (step % 2 == 0) {}
                        break;
                    }
                default:
                    bytes = s;
                    break;
            }
            byte[] bits = (byte[]) bytes;
            int offset = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = encodedChars;
            char[] chars = new char[length];
            // If offset plus length passes the table end, the copy throws and the catch rethrows
            // it unchanged.
            System.arraycopy(source, offset, chars, 0, length);
            if (bits != null) {
                int entryStep = flowState + 55;
                flowStep = entryStep % 128;
                if (entryStep % 2 == 0) {}
                char[] decoded = new char[length];
                char previous = '\0';
                int index = 0;
                while (true) {
                    switch (index < length ? 96 : 14) {
                        case 14:
                            chars = decoded;
                            break;
                        default:
                            {
                                int loopStep = flowState + 79;
                                flowStep = loopStep % 128;
                                // Both arms compute the same value, so loopStep parity does not
                                // change the output.
                                if (loopStep % 2 == 0) {
                                    switch (bits[index] == 1 ? 40 : 82) {
                                        case 40:
                                            // Each char is doubled, plus 1 when its flag byte is
                                            // 1, minus the previous decoded char; e.g. chars 40
                                            // then 50 with flags 1 and 0 give 81, then 100 - 81 =
                                            // 19.
                                            decoded[index] = (char) ((chars[index] << 1) + 1 - previous);
                                            break;
                                        default:
                                            decoded[index] = (char) ((chars[index] << 1) - previous);
                                            break;
                                    }
                                } else if (bits[index] != 1) {
                                    decoded[index] = (char) ((chars[index] << 1) - previous);
                                } else {
                                    decoded[index] = (char) ((chars[index] << 1) + 1 - previous);
                                }
                                previous = decoded[index];
                                index++;
                                continue;
                            }
                    }
                    break;
                }
            }
            if (rotation > 0) {
                int rotateStep = flowState + 111;
                flowStep = rotateStep % 128;
                if (rotateStep % 2 == 0) {}
                char[] copy = new char[length];
                System.arraycopy(chars, 0, copy, 0, length);
                // Rotates left by rotation: length 5, rotation 2 turns "abcde" into "cdeab". The
                // rotation must not exceed length.
                System.arraycopy(copy, 0, chars, length - rotation, rotation);
                System.arraycopy(copy, rotation, chars, 0, length - rotation);
            }
            char[] result;
            // Reversal writes into a new array; otherwise result is the same array as chars.
            if (reverse) {
                result = new char[length];
                int index = 0;
                while (index < length) {
                    int loopStep = flowStep + 75;
                    flowState = loopStep % 128;
                    result[index] = chars[length - index - 1];
                    index++;
                }
            } else {
                result = chars;
            }
            if (shift > 0) {
                for (int index = 0; index < length; index++) {
                    // Subtracts the shift, which is params[2], from every char; e.g. 'd' with
                    // shift 3 becomes 'a'. A shift of zero or less leaves chars as they are.
                    result[index] -= params[2];
                }
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable, even a checked one,
        // propagates unchanged. The RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
