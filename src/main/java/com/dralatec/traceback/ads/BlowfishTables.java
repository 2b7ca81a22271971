/*
 * Singleton holder of the substitution tables used by BlowfishCipher, indexed as
 * sBoxes[table][byte].
 */
package com.dralatec.traceback.ads;

/**
 * The four substitution tables of {@link BlowfishCipher}'s round function. They are hidden data, emptied like every
 * other table of the string decoders.
 */
final class BlowfishTables {
    static final BlowfishTables INSTANCE = new BlowfishTables();

    final int[][] sBoxes = {};

    private BlowfishTables() {
    }
}
