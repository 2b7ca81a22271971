/*
 * Reports the Heyzap ads SDK through SdkInfo: getSdkClass returns HeyzapAds.class, and getSdkName
 * runs the name through a single-key decoder. The decoder takes the first input char as the key
 * and XORs each later char with its position times that key and with seedA. The static offset and
 * stateIndex counters change on every call but never affect a returned value.
 */
package com.dralatec.traceback.ads;

import com.heyzap.sdk.ads.HeyzapAds;

public final class HeyzapLookup implements SdkInfo {
    private static int offset = 0, stateIndex = 1;
    private static long seedA = 5203122752839880878l;

    // Decodes an obfuscated string whose first char is the key.
    private static String decode(String name) {
        int i = 1;
        int next = stateIndex + 79;
        offset = next % 128;
        char[] base64Chars;
        if (name != null) {
            next = offset + 125;
            stateIndex = next % 128;
            base64Chars = name.toCharArray();
        } else {
            base64Chars = null;
        }
        // A null name throws here, and an empty name returns an empty string before the key char
        // is read.
        if (base64Chars.length == 0) return "";
        char split = base64Chars[0];
        char[] keyString = new char[base64Chars.length - 1];
        while (i < base64Chars.length) {
            // With key k, the char at position 2 becomes chars[2] ^ 2 * k ^ the low 16 bits of
            // seedA. Because of the position factor, repeated input chars decode to different
            // output chars.
            keyString[(i - 1)] =
                    ((char) (int) (base64Chars[i] ^ i * split ^ seedA));
            i++;
        }
        return new String(keyString);
    }

    @Override
    public final String getSdkName() {
        int next = offset + 105;
        stateIndex = next % 128;
        String base64Chars = decode("").intern();
        next = offset + 109;
        stateIndex = next % 128;
        return base64Chars;
    }

    @Override
    public final Class getSdkClass() {
        int next = offset + 3;
        stateIndex = next % 128;
        Class clazz = HeyzapAds.class;
        next = stateIndex + 83;
        offset = next % 128;
        return clazz;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
