/*
 * Replacement for the storage library's settings class: only the members the SDK uses.
 */
package com.dralatec.keeva;

/**
 * Global switches of the Keeva store.
 */
public final class KeevaConfig {

    /** When set, stores log what they do. */
    public static boolean logDebug;

    private KeevaConfig() {
    }
}
