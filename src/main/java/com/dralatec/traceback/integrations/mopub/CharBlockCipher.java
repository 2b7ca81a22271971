package com.dralatec.traceback.integrations.mopub;

/** Modifies the char block in place. */
public final class CharBlockCipher {
  /** Runs the block through the cipher set, writes the result back into the block and returns it as ints. */
  public static int[] cipherBlock(char[] plainBlock, int[] cset, boolean noReverse) {
    int[] out = new int[2];
    // Packs two unsigned chars into one int, high char first: {0x0001, 0x0002} gives 0x00010002.
    int l = (plainBlock[0] << 16) + plainBlock[1];
    int r = (plainBlock[2] << 16) + plainBlock[3];
    int r2 = r, l2 = l, i;

    if (!noReverse) {
      reverseWords(cset);
    }

    // Always 16 rounds plus cset[16] and cset[17], so cset needs at least 18 entries.
    for (i = 0; i < 16; i++) {
      l2 ^= cset[i];
      r2 = (r2 ^ roundFunction(l2));

      r2 ^= l2;
      l2 ^= r2;
      r2 ^= l2;
    }

    l2 ^= cset[16];
    r2 ^= cset[17];
    out[0] = r2;
    out[1] = l2;

    /* Convert the result back into char format */
    plainBlock[0] = (char) (out[0] >>> 16);
    plainBlock[1] = (char) out[0];

    plainBlock[2] = (char) (out[1] >>> 16);
    plainBlock[3] = (char) out[1];

    if (!noReverse) {
      reverseWords(cset);
    }

    return out;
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

  private static int roundFunction(int l) {
    // Each byte of l indexes a table, so every table needs 256 entries.
    return (CipherTables.INSTANCE.tables[3][l & 0x000000ff]
              + ((CipherTables.INSTANCE.tables[0][l >>> 24] + CipherTables.INSTANCE.tables[1][(l >>> 16) & 0xFF])
              ^ CipherTables.INSTANCE.tables[2][(l >>> 8) & 0xFF]));
  }
}
