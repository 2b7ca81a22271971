/*
 * Sends lists of tags to an AdConfig as a JSON object holding a single array, with one path for
 * added tags and one for removed tags. sendAddedTags drops tags longer than 50 characters, logging
 * each one, and sends only if any remain; sendRemovedTags sends a non-null, non-empty list as
 * given. Both build the payload with buildJsonObject and report any exception through ErrorLogger
 * instead of throwing it. All keys, event names and messages come from decodeString, and every
 * method steps the shared salt and memento counters.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.integrations.facebook.BlockMixer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ListReporter {

    /**
     * A null list or a null element throws NullPointerException inside the try, which is caught
     * and logged, so no tags are sent for that call.
     */
    public static void sendAddedTags(List<String> tags, AdConfig adConfig) {
        try {
            List<String> acceptedTags = new ArrayList<String>();
            for (String tag : tags) {
                salt = (memento + 9) % 128;
                int maxTagLength = 50;

                // The check is strict: a 50-character tag is accepted and a 51-character one is
                // rejected.
                if (tag.length() > maxTagLength) {
                    LogUtils.ExtLogError(decodeString("", 2058126728, (char)0, "", "").intern(), new StringBuilder().append(decodeString("", -1544830766, (char)54479, "", "").intern()).append(tag).append(decodeString("", 0, (char)0, "", "").intern()).toString());
                    continue;
                }

                acceptedTags.add(tag);
                salt = (memento + 25) % 128;
            }

            String eventsListName = decodeString("", 0, (char)0, "", "").intern();
            // If every tag was rejected, nothing is sent.
            if (acceptedTags.size() > 0) {
                JSONObject payload = buildJsonObject(acceptedTags);
                adConfig.send(eventsListName, payload);
                salt = (memento + 81) % 128;
            }
        } catch (Exception exp) {
            ErrorLogger.logError(decodeString("", 2058126728, (char)0, "", "").intern(),
                    new StringBuilder().append(decodeString("", 0, (char)59342, "", "").intern())
                            .append(tags)
                            .toString(),
                    exp,
                    true);
        }
    }


    /**
     * A null or empty list skips the send; an exception is logged and returns early, skipping the
     * final counter update.
     */
    public static void sendRemovedTags(List<String> tags, AdConfig adConfig) {
        int step = salt + 125;
        memento = step % 128;
        try {
            String eventsListName = decodeString("", 356215176, (char)0, "", "").intern();
            if (tags != null) {
                if (tags.size() > 0) {
                    memento = (salt + 73) % 128;
                    JSONObject payload = buildJsonObject(tags);
                    adConfig.send(eventsListName, payload);
                }
            }
        } catch (Exception exp) {
            ErrorLogger.logError(decodeString("", 2058126728, (char)0, "", "").intern(),
                    new StringBuilder().append(decodeString("", 0, (char)0, "", "").intern())
                            .append(tags)
                            .toString(),
                    exp,
                    true);
            return;
        }
        salt = (memento + 115) % 128;
    }

    /**
     * A null or empty list yields an object with no keys; otherwise a single decoded key maps to
     * an array in list order, and if that put fails the empty object is still returned after
     * logging.
     */
    private static JSONObject buildJsonObject(List<String> values) {
        JSONObject jsonObj = new JSONObject();

        if (values == null || values.size() == 0) {
            return new JSONObject();
        }

        JSONArray jsonArray = new JSONArray();
        salt = (memento + 27) % 128;
        for (String value : values) {
            jsonArray.put(value);
            memento = (salt + 121) % 128;
        }

        try {
            jsonObj.put(decodeString("", 0, (char)6456, "", "").intern(), jsonArray);
        } catch (JSONException e) {
            LogUtils.ExtLogError(decodeString("", 2058126728, (char)0, "", "").intern(), new StringBuilder()
                    .append(decodeString("", 2005636299, (char)47455, "", "").intern())
                    .append(e.getLocalizedMessage())
                    .toString());
        }

        return jsonObj;
    }
    private static int salt = 0;
    private static int memento = 1;
    private static int pestis = 0;
    /**
     * odious, pestis and cupidity are XORed into every decoded char; because odious is a long, the
     * XOR widens to long and the char cast keeps only its low 16 bits.
     */
    private static long odious = -8404706210460800862L;
    private static char cupidity = 0;

    // Decodes an encoded string constant.
    private static String decodeString(String frugality, int negotium, char parsimonious, String munera, String parcus) {
        // Empty input returns "" at once; otherwise munera must be non-null with at least four
        // chars and parcus non-null with at least three, or the clone or an index access fails.
        if (frugality.length() == 0) return "";
        char[] artes;
        if (parcus != null) {
            memento = (salt + 69) % 128;
            artes = parcus.toCharArray();
        }
        else artes = null;
        char[] diligo = null;
        if (munera != null) {
            diligo = munera.toCharArray();
        }
        char[] sobrius = null;
        if (frugality != null) {
            sobrius = frugality.toCharArray();
        }
        char[] dignus = (char[])diligo.clone();
        artes = (char[])artes.clone();
        // Both arrays are seeded before the loop: parsimonious is XORed into dignus[0] and
        // negotium is added to artes[2].
        dignus[0] = (char)(dignus[0] ^ parsimonious);
        artes[2] = (char)(artes[2] + negotium);
        char[] diurnum = new char[sobrius.length];
        memento = (salt + 27) % 128;
        for (int decere = 0; decere < sobrius.length; decere++) {
            salt = (memento + 109) % 128;

            // Each position first calls BlockMixer.mixRound with both arrays and the index, then
            // XORs the input char with dignus[(i + 3) % 4]; for example, index 0 reads dignus[3]
            // and index 1 reads dignus[0].
            BlockMixer.mixRound(dignus, artes, decere);
            diurnum[decere] = (char)(sobrius[decere] ^ dignus[((decere + 3) % 4)] ^ odious ^ pestis ^ cupidity);
        }

        String decorus = new String(diurnum);

        return decorus;
    }
}
