/*
 * One round over 4-slot arrays: the remainder goes into context, the quotient into k.
 */
package com.dralatec.traceback.integrations.facebook;

public final class BlockMixer
{

    public static void mixRound(char[] context, char[] k, int r)
    {
        char next = (char) ((32718L * context[r % 4] + k[(r+2) % 4]) % 65535L);
        // This reads context[(r+3)%4] before the next line overwrites it.
        k[(r + 3) % 4] = (char) ((32718L * context[(r + 3) % 4] + k[(r+2) % 4]) / 65535L);
        context[(r + 3) % 4] = next;
    }
}
