package com.dralatec.traceback.integrations.mopub;

public final class BlockDecryptor {
  /** Fills out[] with the decrypted block. cset is reversed for the rounds and restored afterwards. */
  public static void decryptBlock(int l, int r, boolean noReverse, int rounds, int[] cset,
          int[][] sboxes, int[] out) {
    int i, l2 = l, r2 = r;

    // Reversing cset runs its words in reverse order; cset needs at least rounds + 2 entries.
    if (!noReverse) {
      reverseWords(cset);
    }

    for (i = 0; i < rounds; i++) {
      l2 ^= cset[i];
      r2 = r2 ^ (((sboxes[0][l2 >>> 24] + sboxes[1][(l2 >>> 16) & 0xff])
          ^ sboxes[2][(l2 >>> 8) & 0xff]) + sboxes[3][l2 & 0xff]);
      // These three XORs swap l2 and r2 without a temporary.
      r2 ^= l2;
      l2 ^= r2;
      r2 ^= l2;
    }

    l2 ^= cset[cset.length - 2];
    r2 ^= cset[cset.length - 1];

    // Restores the caller's cset order; an exception in the rounds leaves it reversed.
    if (!noReverse) {
      reverseWords(cset);
    }

    out[0] = r2;
    out[1] = l2;
  }
  
  /** Reverses an int[] in place. */
  private static void reverseWords(int[] buffer) {
    int i, tmp;

    for (i = 0; i < buffer.length / 2; i++) {
      tmp = buffer[i];
      buffer[i] = buffer[buffer.length - i - 1];
      buffer[buffer.length - i - 1] = tmp;
    }
  }
}
