package com.dralatec.traceback.integrations.facebook;

/**
 * Utility class for character shuffling.
 */
public final class CharShuffler
{

    /**
     * Shuffles chars based on the mask long.
     * For each 1-bit, routes char to the first four slots (left) while they are free
     * Every other char goes to the slots after them (right)
     *
     * @param mask  key
     * @param ca   char array to shuffle
     * @return      shuffled array
     */
    public static char[] shuffleChars(long mask, char[] ca)
    {
        char[] out = new char[ca.length];
        int inputIndex = 4;
        int bottom = 0;
        int top = 4;
        int currentIndex;

        for (currentIndex = 0; currentIndex < ca.length; currentIndex++)
        {
            if ((1 == (0x1 & (mask >>> (long) currentIndex)) && bottom < top) || inputIndex >= out.length)
            {
                out[bottom++] = ca[currentIndex];
            }
            else
            {
                out[inputIndex++] = ca[currentIndex];
            }
        }

        return out;
    }
}
