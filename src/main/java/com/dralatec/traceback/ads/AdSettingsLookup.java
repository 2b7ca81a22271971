/*
 * Reports one ad SDK through the SdkInfo contract. getSdkClass returns the AdSettings class from
 * the Facebook ads library. getSdkName builds the SDK name with a private char decoder, which
 * combines a cipher text with two key blocks that BlockMixer.mixRound updates at each position.
 * Every method rewrites the static counters stateIndex and offset, but no returned value depends
 * on them.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.integrations.facebook.BlockMixer;
import com.facebook.ads.AdSettings;

public final class AdSettingsLookup implements SdkInfo {
    private static int stateIndex = 0, seedA = 0, offset = 1;
    private static long seedB = -9185543151457950201L;
    private static char xorKey = '\0';

    // Decodes an obfuscated string, mixing the two key blocks for each char.
    private static String decode(String name, String base, int variance, char start, String efg) {
        char[] base62chars;
        if (efg != null) {
            int next = offset + 93;
            stateIndex = next % 128;
            base62chars = efg.toCharArray();
        } else {
            base62chars = null;
        }
        char[] base62Chars1 = base != null ? base.toCharArray() : null;
        char[] nameChars;
        if (name != null) {
            nameChars = name.toCharArray();
            int next = offset + 37;
            stateIndex = next % 128;
        } else {
            nameChars = null;
        }
        // nameChars is read here without a null check, so a null name throws NullPointerException.
        // An empty name returns an empty string before the key blocks are used.
        if (nameChars.length == 0) return "";
        // The mixing rounds work on copies of both key blocks. The first name char is masked with
        // start and the third char of the other block is shifted by variance, so efg needs at
        // least three chars.
        char[] jklValue = nameChars.clone(), xyzValue = base62chars.clone();
        jklValue[0] = ((char) (jklValue[0] ^ start));
        xyzValue[2] = ((char) (xyzValue[2] + ((char) variance)));
        int length = base62Chars1.length;
        char[] base64Chars = new char[length];
        int next = stateIndex + 17;
        offset = next % 128;
        // Each output char XORs the cipher char with the mixed name slot (index + 3) % 4, so index
        // 0 uses slot 3 and index 1 uses slot 0. seedB, seedA and xorKey are then XORed in and the
        // result is narrowed to a char. A non-empty base therefore requires at least four name
        // chars.
        for (int index1 = 0; index1 < length; index1++) {
            BlockMixer.mixRound(jklValue, xyzValue, index1);
            base64Chars[index1] = (char) (int) (base62Chars1[index1] ^ jklValue[(index1 + 3) % 4] ^ seedB ^ seedA ^ xorKey);
        }
        return new String(base64Chars);
    }

    @Override
    public final String getSdkName() {
        int next = offset + 115;
        stateIndex = next % 128;
        String base62Chars = decode("", "", -1024909566, '\u630d', "").intern();
        next = offset + 69;
        stateIndex = next % 128;
        return base62Chars;
    }

    @Override
    public final Class getSdkClass() {
        int next = offset + 49;
        stateIndex = next % 128;
        return AdSettings.class;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
