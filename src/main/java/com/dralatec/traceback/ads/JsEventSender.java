/*
 * Turns ad lifecycle calls into JSON event objects and hands each to the AdTracker given at
 * construction. Every object starts from buildBaseJson (the adapter's identity hash in hex, the ad
 * type's value and a source string), and buildAdJson adds the URL and the package-name advertiser
 * id type on top. A displayed ad yields two events, a base one to onAdLoaded and then a full one
 * to onAdLoadRetry, while clicks go to onAdViewed and closes to onAdHidden. A failed put is logged
 * and the partly filled object is still sent.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds ad event payloads and passes them to an {@link AdTracker}.
 */
public final class JsEventSender {
    /**
     * Set once in the constructor and never checked for null, so a null tracker throws
     * NullPointerException on the first report call.
     */
    private final AdTracker adTracker;

    // Counters of the obfuscated control flow; their parity keeps the throwing branches unreached
    private static int stepIndex = 0;
    /**
     * Both counters are static, so every instance shares them without synchronization; each update
     * is a sum modulo 128 of non-negative values, keeping them in 0..127.
     */
    private static int nextStep = 1;

    public JsEventSender(AdTracker adTracker) {
        this.adTracker = adTracker;
    }

    /**
     * Each call to a builder makes its own JSONObject, so the onAdLoaded object (no URL) and the
     * onAdLoadRetry object (with URL) are independent.
     */
    public final void reportAdDisplayed(Object adapter, Advertising.AdType adType, String url) {
        stepIndex = (nextStep + 23) % 128;
        adTracker.onAdLoaded(buildBaseJson(adapter, adType));
        adTracker.onAdLoadRetry(buildAdJson(adapter, adType, url));
    }

    /**
     * The empty parity checks around the call change nothing; the event reaching onAdViewed is the
     * full object with the URL.
     */
    public final void reportAdClicked(Object adapter, Advertising.AdType adType, String url) {
        nextStep = (stepIndex + 95) % 128;
        if ((stepIndex + 95) % 2 == 0) {
        }
        adTracker.onAdViewed(buildAdJson(adapter, adType, url));
        stepIndex = (nextStep + 89) % 128;
        if ((nextStep + 89) % 2 != 0) {
        }
    }

    public final void reportAdClosed(Object adapter, Advertising.AdType adType, String url) {
        stepIndex = (nextStep + 73) % 128;
        adTracker.onAdHidden(buildAdJson(adapter, adType, url));
        nextStep = (stepIndex + 125) % 128;
    }

    /**
     * The adapter must be non-null because its hashCode is read; the id is that hash in lowercase
     * hex, e.g. 255 gives "ff" and -1 gives "ffffffff".
     */
    private static JSONObject buildBaseJson(Object adapter, Advertising.AdType adType) {
        JSONObject event = new JSONObject();
        try {
            event.put(JsonKeys.objectIdKey, Integer.toHexString(adapter.hashCode()));
            // In org.json, put with a null value removes the key, so a null adType leaves the type
            // field absent rather than null.
            event.put(JsonKeys.adTypeKey, adType != null ? adType.getValue() : null);
            event.put(JsonKeys.sourceKey, decodeString(-535962499, (byte) -96, (short) 0, -18, -595784496).intern());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(-535962490, (byte) 50, (short) 0, 5, -595784512).intern(), decodeString(-535962458, (byte) 93, (short) 0, -3, -595784526).intern(), e);
        }
        nextStep = (stepIndex + 105) % 128;
        if ((stepIndex + 105) % 2 == 0) {
        }
        return event;
    }

    /**
     * Reuses the base object, so the URL and advertiser id type fields sit alongside the id, type
     * and source fields; a null url is likewise left out.
     */
    private static JSONObject buildAdJson(Object adapter, Advertising.AdType adType, String url) {
        nextStep = (stepIndex + 73) % 128;
        JSONObject event = buildBaseJson(adapter, adType);
        try {
            event.put(JsonKeys.primaryUrlKey, url);
            event.put(JsonKeys.advertiserIdTypeKey, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString(-535962490, (byte) 50, (short) 0, 5, -595784512).intern(), decodeString(-535962434, (byte) -60, (short) 0, 1, -595784526).intern(), e);
        }
        return event;
    }

    private static byte[] encodedBytes =
            {};
    private static int charSeed = 595784595;
    private static int lengthSeed = 28;
    private static int indexSeed = 535962499;
    private static short[] encodedShorts;

    // Decodes an obfuscated string constant
    private static String decodeString(int index, byte xorKey, short addend, int lengthOffset, int charOffset) {
        // With no bytes in the table there is nothing to index, so the method returns before any
        // position arithmetic.
        if (encodedBytes.length == 0) return "";
        StringBuilder stringBuilder = new StringBuilder();
        // The character count is the offset plus lengthSeed, e.g. an offset of 2 gives 30
        // characters; a sum of zero or less yields an empty result.
        int length = lengthOffset + lengthSeed;
        boolean lengthFromTable;
        if (length == -1) {
            stepIndex = (nextStep + 121) % 128;
            lengthFromTable = (nextStep + 121) % 2 == 0;
        } else {
            lengthFromTable = false;
        }
        if (lengthFromTable) {
            nextStep = (stepIndex + 63) % 128;
            boolean bytesMissing = encodedBytes == null;
            if (bytesMissing) {
                length = (short) (encodedShorts[indexSeed + index] + lengthSeed);
            } else {
                stepIndex = (nextStep + 57) % 128;
                length = (byte) (encodedBytes[indexSeed + index] + lengthSeed);
            }
        }
        // Characters are read backwards from this start, e.g. a start of 5 reads table positions
        // 5, 4, 3 and so on.
        if (length > 0) {
            int position = index + length - 2 + indexSeed;
            if (lengthFromTable) {
                nextStep = (stepIndex + 73) % 128;
                position += 1;
            }
            char current = (char) (charSeed + charOffset);
            stringBuilder.append(current);
            for (int count = 1; count < length; count++) {
                int nextPosition;
                if (encodedBytes != null) {
                    nextStep = (stepIndex + 77) % 128;
                    if ((stepIndex + 77) % 2 == 0) {
                        nextPosition = position + 3;
                        current >>>= (byte) (encodedBytes[position] - addend) | xorKey;
                    } else {
                        nextPosition = position - 1;
                        // Each character is the previous one plus the table byte (after adding
                        // addend) XORed with xorKey, so the output is a running sum seeded by
                        // charSeed + charOffset.
                        current = (char) (((byte) (encodedBytes[position] + addend) ^ xorKey) + current);
                    }
                } else {
                    nextPosition = position - 1;
                    current = (char) (((short) (encodedShorts[position] + addend) ^ xorKey) + current);
                }
                stringBuilder.append(current);
                position = nextPosition;
            }
        }
        return stringBuilder.toString();
    }

}
