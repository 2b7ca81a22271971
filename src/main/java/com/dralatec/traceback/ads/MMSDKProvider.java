/*
 * Supplies one advertising SDK's display name and entry class through SdkInfo. getSdkName interns
 * the output of decode. decode runs each two-char block of a fixed string through
 * BlockCipher.decrypt16 and takes the first decoded char as the name's length. getSdkClass returns
 * the imported class literal. The static counters savedState and nextState are stepped modulo 128
 * around these calls but feed neither result.
 */
package com.dralatec.traceback.ads;

import com.millennialmedia.MMSDK;

// This class decodes the name and class of an advertising network when needed.
public final class MMSDKProvider implements SdkInfo {
    private static int savedState = 0;
    private static int nextState = 1;
    private static char keyCharA = (char)58010;
    private static char keyCharB = (char)38029;
    private static char keyCharC = (char)11394;
    private static char keyCharD = (char)20762;

    @Override
    public final String getSdkName() {
        int state = nextState + 9;
        savedState = state % 128;
        if (state % 2 != 0) {}
        String sdkName = decode("").intern();
        int exitState = nextState + 13;
        savedState = exitState % 128;
        return sdkName;
    }

    @Override
    public final Class getSdkClass() {
        int zero = 0;
        int state = nextState + 95;
        savedState = state % 128;
        Class<MMSDK> sdk = MMSDK.class;
        int exitState = savedState + 11;
        nextState = exitState % 128;
        return sdk;
    }

    // Decodes two chars at a time; the first decoded char holds the length.
    private static String decode(String str) {
        int state = nextState + 79;
        savedState = state % 128;
        Object source;
        converted: {
            present: {
                // A non-null input leaves this block early and is converted with toCharArray; only
                // null falls through and is used as is.
                switch (str != null ? 1 : 0) {
                    case 1:
                        break present;
                    default:
                        break;
                }
                source = str;
                break converted;
            }
            source = str.toCharArray();
        }
        char[] chars = (char[]) source;
        if (chars.length == 0) return "";
        char[] result = new char[chars.length];
        char[] block = new char[2];
        int loopState = nextState + 81;
        savedState = loopState % 128;
        if (loopState % 2 != 0) {}
        for (int pos = 0; pos < chars.length; pos += 2) {
            int blockState = savedState + 107;
            nextState = blockState % 128;
            if (blockState % 2 == 0) {}
            block[0] = chars[pos];
            block[1] = chars[pos + 1];
            // The keys go in as D, B, C, A, and each block is decrypted in place in block before
            // it is copied into result.
            BlockCipher.decrypt16(block, keyCharD, keyCharB, keyCharC, keyCharA);
            result[pos] = block[0];
            result[pos + 1] = block[1];
        }
        char length = result[0];
        // The length char counts only the name, so result must hold at least length + 1 chars or
        // the String constructor throws.
        String decoded = new String(result, 1, length);
        int exitState = savedState + 95;
        nextState = exitState % 128;
        return decoded;
    }

    private int super$hashCode() {
        return super.hashCode();
    }
}
