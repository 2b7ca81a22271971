package com.dralatec.traceback.integrations.mopub;

/** Mixes the seed and state arrays in place. */
public final class StateMixer {
  public static void mixState(char[] seed, char[] state, int r) {
    char tmp = (char) ((seed[r % 4] * 0x7FCE + state[(r + 2) % 4]) % 0xFFFF);

    state[(r + 3) % 4] =
        (char) ((seed[(r + 3) % 4] * 0x7FCE + state[(r + 2) % 4]) / 0xFFFF);

    // Written last because the line above still reads the old seed[(r + 3) % 4].
    seed[(r + 3) % 4] = tmp;
  }
}
