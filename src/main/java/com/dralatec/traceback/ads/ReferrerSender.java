/*
 * Sends a stored install referrer to the listener as one report and then removes it from
 * preferences. The map holds the raw referrer under one key plus every pair that
 * ReferrerStore.parseMap extracts, and the id argument is null. ReferrerStore.start posts it to
 * the main thread.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;
import java.util.Map;

final class ReferrerSender extends SafeRunnable {

    ReferrerSender(ReferrerStore store, String referrer, AttributionListener listener, Context context) {

        this.store = store;
        this.referrer = referrer;
        this.listener = listener;
        this.context = context;
    }

    @Override
    public final void safeRun() {

        // With nothing stored there is nothing to report, and preferences are left as they are.
        if (referrer == null) return;

        Map<String, String> map = new HashMap<String, String>();

        map.put(decryptString(-33, 820603848, (byte) -50, (short) 124, 595265441).intern(),
                referrer);

        // Parsed pairs are added after the raw entry, so a pair whose key equals the raw entry's
        // key replaces it.
        map.putAll(ReferrerStore.parseMap(referrer));

        listener.report(decryptString(-39, 820603855, (byte) -91, (short) -9, 595265430).intern(),
                map, null);

        // Clear the stored referrer once it has been reported.
        Clock.getPreferences(context).edit()
                .putString(ReferrerStore.decrypt(new int[]{}, 8).intern(), null).apply();
    }

    private static byte[] byteTable = new byte[0];
    private static short[] shortTable;
    private static int charBase = -595265327, offset = 41, tableBase = -820603848;

    /**
     * Derives the length from start plus offset, or reads it from the table when that sum is -1.
     * The first char is charBase plus first. Each later char adds a table entry, shifted and
     * masked, to the previous char while walking the table backwards from position.
     */
    private static String decryptString(int start, int index, byte mask, short shift, int first) {
        if (byteTable.length == 0) return "";

        StringBuilder builder = new StringBuilder();
        int length = start + offset;

        boolean lookup = length == -1;

        if (lookup) length = (byteTable != null) ?
                (byte) (byteTable[tableBase + index] + offset) : (short) (shortTable[tableBase + index] + offset);

        if (length > 0) {

            int position = tableBase + (index + length - 2) + (lookup ? 1 : 0);

            char symbol = (char) (charBase + first);
            builder.append(symbol);
            int inc = 1;

            while (inc < length) {

                symbol = (byteTable != null) ?
                        (char) (((byte) (byteTable[position] + shift) ^ mask) + symbol) :
                        (char) (((short) (shortTable[position] + shift) ^ mask) + symbol);

                builder.append(symbol);

                inc++;
                --position;
            }
        }

        return builder.toString();
    }

    private ReferrerStore store;
    private String referrer;
    private AttributionListener listener;
    private Context context;
}
