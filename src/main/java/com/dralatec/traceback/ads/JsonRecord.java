/*
 * Wraps a RequestEnvelope and works on the JSON payload it returns. Readers, the label setter and
 * truncateStrings all reach that payload through getJson or getPayload. compareTo orders records
 * by a long field and then an int field read from the payload. equals and hashCode look only at
 * the envelope's request id, so ordering and equality rest on different data. Each field key comes
 * from a decodeString call made at the moment of use.
 */
package com.dralatec.traceback.ads;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonRecord implements Comparable {
    private static int stepIndex = 0;
    private static int stepSeed = 1;
    private static long xorKey = -2280963316769872258L;
    /**
     * Every payload read or write in this class goes through this envelope's getPayload.
     */
    private RequestEnvelope data;

    // Orders by a long field first, then by an int field as tie-breaker.
    @Override
    public final int compareTo(final Object o) {
        // Starts at 1, so any path that does not return -1 or 0 reports that this record sorts
        // after the other.
        int result = 1;
        final JsonRecord other = (JsonRecord) o;
        // org.json's optLong yields 0 when the key is missing or not numeric, so records without
        // the field compare as 0.
        final long ownPrimary = this.getJson().optLong(decodeString("").intern());
        final long otherPrimary = other.getJson().optLong(decodeString("").intern());
        // Example: primaries 5 and 7 take case 0 and give -1. Primaries 7 and 5 fall to the
        // default, are not equal, and give 1. Only equal primaries reach the secondary comparison.
        switch (ownPrimary < otherPrimary ? 0 : 1) {
            case 0: {
                int i = stepIndex + 107;
                stepSeed = i % 128;
                result = -1;
                break;
            }
            default: {
                switch (ownPrimary == otherPrimary ? 0 : 1) {
                    case 0: {
                        int i = stepSeed + 105;
                        stepIndex = i % 128;
                        long ownSecondary;
                        long otherSecondary;
                        l2: {
                            // optInt likewise reads a missing or non-numeric field as 0.
                            ownSecondary = this.getJson().optInt(decodeString("").intern());
                            otherSecondary = other.getJson().optInt(decodeString("").intern());
                            // Example: secondaries 2 and 3 select 87, leave the switch and return
                            // -1. Secondaries 3 and 2 select 15, exit block l2, and reach the
                            // equality test below.
                            switch (ownSecondary < otherSecondary ? 87 : 15) {
                                case 15:
                                    break l2;
                                default:
                                    break;
                            }
                            return -1;
                        }
                        // Unequal secondaries (the larger one here) return 1. Equal primaries and
                        // equal secondaries return 0.
                        switch (ownSecondary == otherSecondary ? 32 : 76) {
                            case 76:
                                return result;
                            default: {
                                int i2 = stepSeed + 109;
                                stepIndex = i2 % 128;
                                return 0;
                            }
                        }
                    }
                    default:
                        return result;
                }
            }
        }
        return result;
    }

    public JsonRecord(final RequestEnvelope data) {
        super();
        this.data = data;
    }

    /**
     * Synchronized on this record, the same lock truncateStrings holds. It returns exactly what
     * getPayload gives.
     */
    public final synchronized JSONObject getJson() {
        final int i = stepIndex + 43;
        stepSeed = i % 128;
        final int i1 = i % 2;
        final JSONObject data = this.data.getPayload();
        final int i2 = stepSeed + 87;
        stepIndex = i2 % 128;
        final int j = i2 % 2;
        return data;
    }

    public final synchronized void truncateStrings(final int maxLength) {
        // A null payload makes truncation a no-op.
        switch (this.data.getPayload() != null ? 1 : 0) {
            case 0:
                break;
            default: {
                stepIndex = (stepSeed + 5) % 128;
                // maxLength is passed through unchanged.
                JsonUtils.truncateStrings(this.data.getPayload(), maxLength);
                break;
            }
        }
        final int i2 = stepSeed + 113;
        stepIndex = i2 % 128;
        final int j = i2 % 2;
    }

    public final RequestEnvelope getData() {
        final int i = stepSeed + 95;
        stepIndex = i % 128;
        final RequestEnvelope envelope = this.data;
        final int i2 = stepSeed + 53;
        stepIndex = i2 % 128;
        final int j = i2 % 2;
        return envelope;
    }

    public final String getLabel() {
        final int i = stepSeed + 29;
        stepIndex = i % 128;
        // optString returns an empty string when the key is absent.
        String label = this.getJson().optString(decodeString("").intern());
        return label;
    }

    public final String getLabelOrNull() {
        final int i = stepIndex + 19;
        stepSeed = i % 128;
        // The null default lets callers tell an absent label from an empty one.
        String label = this.getJson().optString(decodeString("").intern(), null);
        return label;
    }

    public final void setLabel(final String label) {
        final int i = stepSeed + 83;
        stepIndex = i % 128;
        try {
            // In org.json, putting a null value removes the key.
            this.getJson().put(decodeString("").intern(), label);
        }
        catch (JSONException ex) {
            return;
        }
        final int i2 = stepSeed + 99;
        stepIndex = i2 % 128;
        final int n3 = i2 % 2;
    }

    @Override
    public final String toString() {
        final int i = stepIndex + 123;
        stepSeed = i % 128;
        // Gives the payload's compact JSON text.
        String string = this.getJson().toString();
        final int i2 = stepIndex + 43;
        stepSeed = i2 % 128;
        final int j = i2 % 2;
        return string;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean b = true;
        final int i = stepIndex + 15;
        stepSeed = i % 128;
        switch (this == o ? 1 : 0) {
            case 0:
                break;
            default:
                return b;
        }
        // The class is final, so the getClass check accepts exactly the JsonRecord instances.
        if (o != null && this.getClass() == o.getClass()) {
            final JsonRecord other = (JsonRecord)o;
            // Two distinct records are equal when their envelopes' request ids are equal by
            // String-style equals.
            b = this.data.getRequestId().equals(other.data.getRequestId());
        }
        else {
            stepSeed = (stepIndex + 75) % 128;
            b = false;
        }
        return b;
    }

    @Override
    public final int hashCode() {
        int i = 0;
        // A null request id hashes to 0.
        switch (this.data.getRequestId() != null ? 82 : 52) {
            case 52:
                break;
            default: {
                stepIndex = (stepSeed + 89) % 128;
                i = this.data.getRequestId().hashCode();
                final int k2 = stepSeed + 49;
                stepIndex = k2 % 128;
                final int l = k2 % 2;
                break;
            }
        }
        return i;
    }

    // Decodes an obfuscated string constant; the first char is the key.
    private static String decodeString(final String encoded) {
        // Empty input returns an empty string before any conversion.
        if (encoded.length() == 0) return "";
        final int i = stepIndex + 37;
        stepSeed = i % 128;
        Object x;
        l1: {
            switch (encoded != null ? 94 : 6) {
                case 6:
                    x = encoded;
                    break l1;
                default:
                    break;
            }
            final int i1 = stepIndex + 115;
            stepSeed = i1 % 128;
            final int i2 = i1 % 2;
            x = encoded.toCharArray();
        }
        final char[] encodedChars = (char[])x;
        final char keyChar = encodedChars[0];
        // The output is one char shorter than the input because position 0 holds the key.
        final char[] plain = new char[encodedChars.length - 1];
        int j = 1;
        while (j < encodedChars.length) {
            // Each char is XORed with its position times the key char and with xorKey. The cast
            // keeps only the low 16 bits.
            plain[j - 1] = (char)(encodedChars[j] ^ j * keyChar ^ xorKey);
            j++;
            final int k = stepSeed + 43;
            stepIndex = k % 128;
            final int l = k % 2;
        }
        return new String(plain);
    }
}
