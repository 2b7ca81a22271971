/*
 * Supplies an SDK name and the MobFoxReport class through SdkInfo. The name comes from
 * decodeString, which shuffles the input chars with the fixed seed through CharShuffler and then
 * unmasks them. Both public methods update counter and stateIndex modulo 128, and getSdkName
 * interns the decoded result.
 */
package com.dralatec.traceback.ads;

import com.mobfox.sdk.logging.MobFoxReport;

public final class MobFoxReportKeyProvider implements SdkInfo {
    private static int counter = 0, stateIndex = 1;
    private static long seed = 4321817592642656112L;

    @Override
    public final String getSdkName() {
        int i = stateIndex + 63;
        counter = i % 128;
        String str = decodeString("");
        str = str.intern();
        int i3 = stateIndex + 57;
        counter = i3 % 128;
        return str;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public final Class getSdkClass() {
        int i = stateIndex + 49;
        counter = i % 128;
        Class<MobFoxReport> value = MobFoxReport.class;
        int i3 = counter + 3;
        stateIndex = i3 % 128;
        return value;
    }

    // Shuffles the characters with the seed, then unmasks everything after the four key characters.
    private static String decodeString(String str) {
        stateIndex = (counter + 51) % 128;
        char[] chars;
        if (str != null) {
            stateIndex = (counter + 45) % 128;
            chars = str.toCharArray();
        } else {
            chars = null;
        }
        // Empty input returns an empty string before the shuffle.
        if (chars.length == 0) return "";
        char[] shuffled = CharShuffler.shuffleChars(seed, chars);
        for (int i = 4; i < shuffled.length; i++) {
            // Each char from index 4 on is XORed with one of the four front key chars, chosen by i
            // modulo 4, and with (i - 4) times the seed cut to a char; for example, index 6 uses
            // key char 2 and factor 2.
            shuffled[i] = (char) (shuffled[i] ^ (shuffled[i % 4] ^ ((i - 4) * seed)));
        }
        // The four key chars are dropped, so the result is four chars shorter than the input.
        return new String(shuffled, 4, shuffled.length - 4);
    }
}
