/*
 * Reverses a 16-round Feistel-style mix of two 16-bit words in messageBlock[0..1], in place, using
 * four key chars and a running sum.
 */
package com.dralatec.traceback.integrations.facebook;

public final class BlockDecipher
{

    public static void decipherBlock(char[] messageBlock, char cipherKey0, char cipherKey1, char cipherKey2, char cipherKey3)
    {
        char sum = '\ue370';

        for (int operation = 0; operation < 16; operation++)
        {
            messageBlock[1] -= (((messageBlock[0] << 4) + cipherKey2) ^ (sum + messageBlock[0]) ^ ((messageBlock[0] >>> 5) + cipherKey3));
            messageBlock[0] -= (((messageBlock[1] << 4) + cipherKey0) ^ (sum + messageBlock[1]) ^ ((messageBlock[1] >>> 5) + cipherKey1));
            // Char arithmetic wraps modulo 65536 in each round.
            sum -= 0x9e37;
        }
    }
}
