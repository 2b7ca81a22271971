/*
 * Rebases an ad event's locally recorded times onto a reference clock. updateTimes must run first.
 * It takes the server time, or the created time when there is none, and derives two deltas from
 * the settings' expiry and created times. applyOffsets then picks one delta per event and shifts
 * the event's start, its optional end and a nested value. It marks the event so later calls leave
 * it alone, and writes the new start to the ExpiringCache when the event carries the store flag.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class ClockSync {
    // XOR key and encoded character table for decodedString
    static private long decodeKey;
    static private char[] encodedChars;
    // Control-flow obfuscation counters
    static private int flowCounter;
    static private int flowStep;
    private long lastTime;
    private ExpiringCache store;
    private long baseTime;
    private long lastDelta;
    /**
     * Null until updateTimes runs, and while null applyOffsets returns false without touching the
     * event.
     */
    private Boolean hasServerTime = null;
    private long baseDelta;
    /**
     * Events whose source field equals this value always take the base delta; a missing field
     * counts as 1.
     */
    private int sourceId;

    ClockSync(Context context, int sourceId) {
        this.store = new ExpiringCache(context);
        this.sourceId = sourceId;
    }

    /**
     * Example: server time 1000, expiry 900 and created 950 give baseDelta 100 and lastDelta 50.
     * With no server time the reference is the created time, so lastDelta becomes 0.
     */
    final void updateTimes(CacheSettings settings) {
        int next = flowStep + 85;
        flowCounter = next % 128;
        long referenceTime = settings.getServerTime();
        if (referenceTime != 0L) {
            this.hasServerTime = Boolean.TRUE;
            int step = flowStep + 71;
            flowCounter = step % 128;
        } else {
            int step = flowStep + 45;
            flowCounter = step % 128;
            this.hasServerTime = Boolean.FALSE;
            referenceTime = settings.getCreatedTime();
            // The fallback is reported through the error logger, but the deltas are still
            // computed.
            ErrorLogger.logError(decodedString('\0', 0, 28).intern(), decodedString('\0', 28, 33).intern(), null, false);
        }

        this.baseTime = settings.getExpiryTime();
        this.lastTime = settings.getCreatedTime();
        this.baseDelta = referenceTime - this.baseTime;
        this.lastDelta = referenceTime - this.lastTime;
    }

    /**
     * Returns true once offsets are applied, even if a JSON write failed partway. Returns false if
     * the event is already marked, if updateTimes has not run, or on any other exception.
     */
    final boolean applyOffsets(JSONObject event) {
        // Offsets were already applied to this object
        if (event.has(decodedString('\0', 91, 3).intern()) || event.has(decodedString('\uc686', 97, 3).intern())) {
            return false;
        }
        if (this.hasServerTime == null) {
            return false;
        }

        try {
            boolean useBase;
            if (event.optInt(decodedString('\0', 86, 3).intern(), 1) == this.sourceId) {
                useBase = true;
            } else {
                // Compares this clock's created-minus-expiry gap with the gap between the event's
                // two stored times. Example: 950 and 900 give 50, event values 560 and 505 give
                // 55, so the offset is 5 and the base delta is used.
                long offset = Math.abs(this.lastTime - this.baseTime - (event.optLong(decodedString('\u90e6', 94, 3).intern()) - event.optLong(decodedString('\0', 89, 2).intern())));
                if (offset <= 10L) {
                    useBase = true;
                } else {
                    int next = flowStep + 43;
                    flowCounter = next % 128;
                    useBase = false;
                }
            }

            long newStart;
            if (!useBase) {
                long timeOffset = event.optLong(decodedString('\u90e6', 94, 3).intern());
                newStart = timeOffset + this.lastDelta;
                // The marker stores the delta used, and the check at the top of this method then
                // skips the event on any later call.
                event.put(decodedString('\uc686', 97, 3).intern(), this.lastDelta);
            } else {
                long baseOffset = event.optLong(decodedString('\0', 89, 2).intern());
                newStart = baseOffset + this.baseDelta;
                event.put(decodedString('\0', 91, 3).intern(), this.baseDelta);
            }

            event.put(JsonKeys.TIMESTAMP_DOWNLOAD, newStart);
            // Events rebased from the created time rather than a server time get a false flag.
            if (!this.hasServerTime) {
                event.put(decodedString('\0', 100, 3).intern(), false);
                int next = flowCounter + 123;
                flowStep = next % 128;
            }

            // The end time moves by the same delta as the start. In the base branch it is read
            // from another field but written back to the field checked here.
            if (event.has(decodedString('\ue00c', 103, 3).intern())) {
                int next = flowStep + 57;
                flowCounter = next % 128;
                long end;
                if (useBase) {
                    end = event.optLong(decodedString('\u8cd4', 106, 3).intern()) + this.baseDelta;
                } else {
                    end = event.optLong(decodedString('\ue00c', 103, 3).intern()) + this.lastDelta;
                }

                try {
                    event.put(decodedString('\ue00c', 103, 3).intern(), end);
                } catch (JSONException ignored) {
                }
            }

            JSONObject nested = event.optJSONObject(decodedString('\0', 109, 9).intern());
            if (nested != null) {
                Long nestedVersion;
                if (useBase) {
                    long value = nested.optLong(decodedString('\0', 118, 1).intern());
                    // Zero or negative nested values are left unchanged. A positive value is
                    // shifted and written to the same key in either branch.
                    nestedVersion = value > 0L ? Long.valueOf(value + this.baseDelta) : null;
                } else {
                    long value = nested.optLong(decodedString('\uc8d8', 119, 1).intern());
                    nestedVersion = value > 0L ? Long.valueOf(value + this.lastDelta) : null;
                }

                if (nestedVersion != null) {
                    int next = flowStep + 41;
                    flowCounter = next % 128;
                    try {
                        nested.put(decodedString('\uc8d8', 119, 1).intern(), nestedVersion);
                    } catch (JSONException ignored) {
                    }
                }
            }

            // The flag is removed after the cache update so a later pass cannot push the same
            // asset again.
            if (event.has(JsonKeys.STORE_FLAG)) {
                String assetId = event.optString(JsonKeys.ASSET_ID);
                this.store.updateTimestamp(assetId, newStart);
                event.remove(JsonKeys.STORE_FLAG);
            }
        } catch (JSONException e) {
            // A failed JSON write still counts as applied
        } catch (Exception e) {
            // Earlier puts may already have changed the event even though false is returned.
            ErrorLogger.logError(decodedString('\0', 0, 28).intern(), decodedString('\u3a99', 61, 25).intern(), e, false);
            return false;
        }

        return true;
    }

    static {
        encodedChars = new char[0];
        decodeKey = 2413378093504447557L;
        flowStep = 1;
        flowCounter = 0;
    }

    // Decodes a string from the encoded table by XOR with the key and position
    private static String decodedString(char key, int offset, int length) {
        if (encodedChars.length == 0) return "";
        int next = flowCounter + 51;
        flowStep = next % 128;
        char[] chars = new char[length];

        for (int index = 0; index < length; ++index) {
            // The offset plus the length must stay within the table, or indexing throws.
            chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }

        String result = new String(chars);
        int step = flowStep + 91;
        flowCounter = step % 128;
        return result;
    }
}
