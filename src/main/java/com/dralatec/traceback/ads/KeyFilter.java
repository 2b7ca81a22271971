/*
 * Turns a key prefix into query text, mapping null to an empty string so the result is never null.
 */
package com.dralatec.traceback.ads;

/**
 * The query text that selects stored keys: every key starting with it matches.
 */
final class KeyFilter {
    private KeyFilter() {
    }

    static String create(String prefix) {
        return prefix != null ? prefix : "";
    }
}
