package com.dralatec.traceback.ads;

/**
 * The four substitution tables of {@link XteaCipher}'s round function. They are hidden data, emptied like every
 * other table of the string decoders.
 */
final class XteaTables {
    static final XteaTables INSTANCE = new XteaTables();

    final int[][] sBoxes = {};

    private XteaTables() {
    }
}
