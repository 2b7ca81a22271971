/*
 * Replacement for the storage library's Base64 helper: only the members the SDK uses.
 */
package com.dralatec.keeva;

/**
 * Base64 text of bytes (standard alphabet, padded, no line breaks).
 */
public final class Base64 {

    private Base64() {
    }

    /** Encodes the bytes as Base64 text. */
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
