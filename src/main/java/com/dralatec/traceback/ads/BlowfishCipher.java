/*
 * Runs a 16-round Feistel transform over four chars packed into two 32-bit halves, with an
 * 18-entry subkey array and the four substitution tables. Decryption uses the same rounds with the
 * subkey array reversed in place for the call and then restored.
 */
package com.dralatec.traceback.ads;

public final class BlowfishCipher {

    public static int[] cipherBlock(char[] block, int[] key, boolean encrypt) {
        // Packs chars 0 and 1 into the high and low 16 bits of v0, and chars 2 and 3 into v1.
        int v0 = (block[0] << 16) + block[1];
        int v1 = (block[2] << 16) + block[3];
        int x = v0;
        int y = v1;
        if (!encrypt) {
            // Reversing the subkeys lets the same loop decrypt; the array is changed in place
            // until the restore below, so it must not be shared with another thread during the
            // call.
            reverseKey(key);
        }
        for (int i = 0; i < 16; i++) {
            x ^= key[i];
            y ^= roundMix(x);
            int tmp = y;
            y = x;
            x = tmp;
        }
        // Needs at least 18 subkeys: 0 to 15 for the rounds, and 16 and 17 for the final
        // whitening.
        x ^= key[16];
        y ^= key[17];
        // The result is {y, x}, the same order the halves are written back into the block.
        int[] result = new int[] { y, x };
        block[0] = (char) (y >>> 16);
        block[1] = (char) y;
        block[2] = (char) (x >>> 16);
        block[3] = (char) x;
        if (!encrypt) {
            reverseKey(key);
        }
        return result;
    }

    private static void reverseKey(int[] key) {
        int half = key.length / 2;
        for (int i = 0; i < half; i++) {
            int tmp = key[i];
            key[i] = key[key.length - i - 1];
            key[key.length - i - 1] = tmp;
        }
    }

    private static int roundMix(int x) {
        BlowfishTables tables = BlowfishTables.INSTANCE;
        // Since + binds tighter than ^, this computes (S0 + S1) ^ S2, and the next line adds S3,
        // matching the Blowfish F function. Each index is one byte of x.
        int mixed = tables.sBoxes[0][x >>> 24] + tables.sBoxes[1][x >>> 16 & 0xFF] ^ tables.sBoxes[2][x >>> 8 & 0xFF];
        return tables.sBoxes[3][x & 0xFF] + mixed;
    }
}
