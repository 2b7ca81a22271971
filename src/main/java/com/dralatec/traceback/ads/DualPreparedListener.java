/*
 * Joins two prepared listeners: the original one, if set, runs first and the tracking one second,
 * the reverse of the click and touch wrappers. An Exception from the tracking listener is logged
 * with two decoded strings. An exception from the original propagates and skips the tracking call.
 * decode XORs a slice of encodedChars with a key that changes at each position.
 */
package com.dralatec.traceback.ads;

import android.media.MediaPlayer;

public final class DualPreparedListener implements MediaPlayer.OnPreparedListener {

    // Counters that only select which branch runs.
    private static int flowState = 0;
    private static int flowStep = 1;
    private static char[] encodedChars = {};
    private static long xorKey = -3486875541867756367L;
    private MediaPlayer.OnPreparedListener originalListener;
    private MediaPlayer.OnPreparedListener trackingListener;

    public DualPreparedListener(MediaPlayer.OnPreparedListener original, MediaPlayer.OnPreparedListener tracking) {
        this.originalListener = original;
        this.trackingListener = tracking;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        int step = flowStep + 17;
        flowState = step % 128;
        // The original listener runs before the tracking one here, unlike the other wrappers.
        if (this.originalListener != null) {
            int nextStep = flowState + 91;
            flowStep = nextStep % 128;
            this.originalListener.onPrepared(mediaPlayer);
        }
        try {
            this.trackingListener.onPrepared(mediaPlayer);
        } catch (Exception e) {
            // The two messages sit back to back in the table: 34 chars from offset 0, then 31
            // chars from offset 34, each with its own char key.
            ErrorLogger.logError(decode(0, '\0', 34).intern(), decode(34, '\u6bb5', 31).intern(), e, false);
        }
    }

    // Decodes length characters of encodedChars starting at offset.
    private static String decode(int offset, char key, int length) {
        if (encodedChars.length == 0) return "";
        char[] decoded = new char[length];
        int i = 0;
        while (true) {
            switch (i < length ? 27 : 87) {
                case 27:
                    {
                        int step = flowState + 89;
                        flowStep = step % 128;
                        if (step % 2 == 0) {}
                        // Char i is XORed with i * xorKey and with key, and the low 16 bits are
                        // kept; at i = 0 the product is 0, so only key applies.
                        decoded[i] = (char) (int) (encodedChars[offset + i] ^ i * xorKey ^ key);
                        i++;
                        int nextStep = flowStep + 59;
                        flowState = nextStep % 128;
                        if (nextStep % 2 != 0) {}
                        continue;
                    }
                default:
                    return new String(decoded);
            }
        }
    }
}
