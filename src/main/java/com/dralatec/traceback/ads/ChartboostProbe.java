/*
 * Returns the imported SDK's entry class and a display name, which getSdkName rebuilds on each
 * call and interns. decodeString turns the input into chars and runs each pair through the cipher
 * with the four static key chars. It then reads the name's length from the first output char and
 * returns the chars that follow it.
 */
package com.dralatec.traceback.ads;

import com.chartboost.sdk.Chartboost;

public final class ChartboostProbe implements SdkInfo {
    private static int stateA = 0;
    private static int stateB = 1;
    private static char keyCharA = '\uf0c2';
    private static char keyCharB = '\u7138';
    private static char keyCharC = '\u70b2';
    private static char keyCharD = '\u34a3';

    @Override
    public final String getSdkName() {

        stateA = (stateB + 21) % 128;
        String sdkName = decodeString("")
                .intern();

        stateB = (stateA + 25) % 128;

        return sdkName;
    }

    @Override
    public final Class getSdkClass() {

        stateA = (stateB + 45) % 128;
        Class<Chartboost> result = Chartboost.class;

        stateA = (stateB + 103) % 128;

        return result;
    }

    // Decodes char pairs through the block cipher; the first decoded char holds the length
    private static String decodeString(String input) {

        final char[] source;
        if (input != null) {
            source = input.toCharArray();
            stateA = (stateB + 7) % 128;
        } else {
            source = null;
        }
        // A null input throws here rather than returning.
        if (source.length == 0) return "";
        final char[] result = new char[source.length];
        final char[] buffer = new char[2];

        stateB = (stateA + 95) % 128;

        // Each step reads source[i + 1], so the input must have an even number of chars.
        for (int i = 0; i < source.length; ) {
            stateB = (stateA + 37) % 128;

            buffer[0] = source[i];
            buffer[1] = source[i + 1];

            // The keys are passed in the order D, B, C, A, and that order must match the one used
            // to encode.
            BlockCipher.decrypt16(buffer, keyCharD, keyCharB, keyCharC, keyCharA);

            result[i] = buffer[0];
            result[i + 1] = buffer[1];

            i += 2;
        }

        // For six source chars with result[0] equal to 4, the name is result[1] to result[4] and
        // result[5] is dropped. A stored length above source.length - 1 throws.
        return new String(result, 1, (int) result[0]);
    }
}
