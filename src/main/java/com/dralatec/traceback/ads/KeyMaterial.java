/*
 * Static holder with no instances; getKeyPart returns the same value on every call, to be combined
 * with the part kept in Clock.
 */
package com.dralatec.traceback.ads;

/**
 * The part of the request-signature key that is not in {@link Clock}. The key material is hidden data that this
 * tree does not hold, so the part is empty.
 */
final class KeyMaterial {
    private KeyMaterial() {
    }

    static String getKeyPart() {
        return "";
    }
}
