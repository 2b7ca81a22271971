/*
 * Answers two yes/no questions from configuration: the constructor hands the ConfigStore to
 * setConfig, and each check then reads a boolean from the object getPayload returns, under a key
 * built by decode. A missing or non-boolean entry yields true.
 */
package com.dralatec.traceback.ads;

public final class FlagConfig extends PayloadHolder {
    // Integrity counters: counterA always stays even, counterB always stays odd.
    private static int counterA = 0;
    private static int counterB = 1;
    private static long decodeKey = -5495293271533047646L;
    private final boolean ready = true;
    private final boolean active = true;

    public FlagConfig(ConfigStore configStore) {
        setConfig(configStore);
    }

    public final boolean isEnabled() {
        counterB = (counterA + 53) % 128;
        // Both branches of the conditional make the same call, so the counter value never changes
        // the result.
        boolean optBoolean = counterB % 2 == 0 ? getPayload().optBoolean(decode("").intern(), true) : getPayload().optBoolean(decode("").intern(), true);
        return optBoolean;
    }

    public final boolean isActive() {
        counterB = (counterA + 121) % 128;
        boolean optBoolean = getPayload().optBoolean(decode("").intern(), true);
        counterA = (counterB + 83) % 128;
        return optBoolean;
    }

    // Decodes a string whose first character is the key for the remaining ones.
    private static String decode(String str) {
        counterA = (counterB + 101) % 128;
        char[] charArray = str != null ? str.toCharArray() : null;
        // An empty input gives an empty string; otherwise the first character acts as key and the
        // result is one shorter, so a four-character input yields three characters.
        if (charArray.length == 0) return "";
        char key = charArray[0];
        char[] chars = new char[(charArray.length - 1)];
        counterB = (counterA + 57) % 128;
        int i = 1;
        while (i < charArray.length) {
            // The char cast keeps only the low 16 bits of the combined long value.
            chars[i - 1] = (char) (int) (charArray[i] ^ i * key ^ decodeKey);
            i++;
        }
        return new String(chars);
    }
}
