/*
 * Sends an extra user id through an AdConfig as a one-entry JSON object, with the key, message
 * name and log texts produced by decode. A JSONException raised inside the try is logged, not
 * rethrown.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.integrations.facebook.BlockMixer;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonSender {

    private static int cipherOffset = 0;
    /**
     * Mixed into every output character of decode, together with cipherOffset and cipherMask.
     */
    private static long cipherKey = -2038880121493053558L;
    private static char cipherMask = '\0';

    public static void sendExtraUserId(String extraUserId, AdConfig config) {


        JSONObject json = new JSONObject();
        try {
            json.put(decode("", 0, '\ued21', "", "").intern(), extraUserId);

            config.send(decode("", 1375959673, '\0', "", "").intern(), json);
        } catch (JSONException e) {
            LogUtils.LogError(decode("", -1458007280, '\u86cd', "", "").intern(),
                    decode("", 126396436, '\u724c', "", "").intern(), e);
        }

    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String data, int shift, char mask, String key, String counter) {
        if (data.length() == 0) return "";
        char[] counterChars = counter != null ? counter.toCharArray() : null;
        char[] keyChars = key != null ? key.toCharArray() : null;
        char[] dataChars = data != null ? data.toCharArray() : null;

        // Works on copies, so the caller's strings are untouched; mask goes into the first key
        // character and shift into the third counter character. key needs four characters and
        // counter three for these indexes.
        char[] keyState = keyChars.clone();
        char[] counterState = counterChars.clone();

        keyState[0] ^= mask;
        counterState[2] += (char) shift;

        int length = dataChars.length;
        char[] result = new char[length];

        for (int idx = 0; idx < length; idx++) {
            // BlockMixer advances the state for position idx, then one of the first four key
            // characters is mixed into the data character.
            BlockMixer.mixRound(keyState, counterState, idx);
            result[idx] = (char) (dataChars[idx] ^ keyState[(idx + 3) % 4] ^ cipherKey ^ cipherOffset ^ cipherMask);
        }

        return new String(result);
    }
}
