/*
 * Runs sixteen decryption rounds over a two-char block in place, using four 16-bit key words and
 * 16-bit char arithmetic.
 */
package com.dralatec.traceback.ads;

public final class BlockCipher {
    // Decrypts a two-char block in place with a 16-round TEA-like cipher.
    public static void decrypt16(char[] mem, char key0, char key1, char key2, char key3) {
        // Element 1 feeds l and element 0 feeds r, and they are written back the same way, so the
        // two-element layout of mem must be kept.
        char l = mem[1];
        char r = mem[0];
        // The shift keeps the high 16 bits of the int constant, so the round step fits the char
        // width.
        char delta = (char) (0x9e3779b9 >> 16);
        char sum = '\ue370';
        for (int i = 0; i < 16; i++) {
            l -= (r + sum) ^ ((r << 4) + key2) ^ ((r >>> 5) + key3);
            r -= (l + sum) ^ ((l << 4) + key0) ^ ((l >>> 5) + key1);
            // sum decreases each round, so the rounds run the schedule backwards, starting from
            // the preset value.
            sum -= delta;
        }
        mem[0] = r;
        mem[1] = l;
    }
}
