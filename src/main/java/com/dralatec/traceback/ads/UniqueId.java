/*
 * Holds an identifier string that each instance starts with, built from a fresh random UUID.
 * setUuid replaces it and returns the same object for chaining. A local helper turns encoded
 * strings into text by decrypting char pairs with four fixed keys.
 */
package com.dralatec.traceback.ads;

import java.util.UUID;

public class UniqueId {
    /**
     * Every occurrence of the removed text is dropped from the UUID before the prefix is joined
     * on.
     */
    private String uuid = decodeString("").intern() + UUID.randomUUID().toString().replace(decodeString("").intern(), "");

    public final String getUuid() {
        return uuid;
    }

    /**
     * The value is stored as given, with no check.
     */
    public final UniqueId setUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    private static char mixKeyA = '\u07ba';
    private static char mixKeyB = '\uf7bc';
    private static char mixKeyC = '\u325d';
    private static char mixKeyD = '\uab2e';

    // Decodes an obfuscated string two chars at a time; the first decoded char holds the length
    private static String decodeString(String src) {
        char[] mix = src.toCharArray();
        if (mix.length == 0) return "";

        char[] tmp = new char[mix.length];
        char[] tmp2 = new char[2];
        for (int i = 0; i < mix.length; i += 2) {
            tmp2[0] = mix[i];
            tmp2[1] = mix[i+1];
            // Keys are passed in the order D, B, C, A.
            BlockCipher.decrypt16(tmp2, mixKeyD, mixKeyB, mixKeyC, mixKeyA);
            tmp[i] = tmp2[0];
            tmp[i+1] = tmp2[1];
        }

        // Input must have even length, and this count must not exceed the chars after it: a 6-char
        // input yields at most 5.
        int stringSize = tmp[0];
        return new String(tmp, 1, stringSize);
    }
}
