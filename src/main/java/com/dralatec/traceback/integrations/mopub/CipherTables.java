/*
 * One shared set of lookup tables, reached only through INSTANCE because the constructor is
 * private.
 */
package com.dralatec.traceback.integrations.mopub;

/**
 * The substitution tables of {@link CharBlockCipher}'s round function (four tables of 256 entries each).
 */
final class CipherTables {

    static final CipherTables INSTANCE = new CipherTables();

    final int[][] tables = {{}, {}, {}, {}};

    private CipherTables() {
    }
}
