/*
 * Reorders a char array under a 64-bit seed: each input char whose seed bit at its index is set
 * goes to the next of the first four output slots while they last, and the rest fill slots from
 * index 4 onward in input order.
 */
package com.dralatec.traceback.ads;

public final class CharShuffler {

    public static char[] shuffleChars(final long seed, final char[] chars) {
        char[] shuffled = new char[chars.length];
        int start = 0;
        int end = 4;

        for (int index = 0; index < chars.length; index++) {
            long shift = seed >>> index;
            // When the tail slots are used up, the remaining chars go to the front slots, so each
            // input char lands in exactly one output slot.
            if (((shift & 1) == 1 && start < 4) || end >= shuffled.length) {
                shuffled[start] = chars[index];
                start++;
            } else {
                shuffled[end] = chars[index];
                end++;
            }
        }

        return shuffled;
    }
}
