/*
 * Joins two touch listeners: the tracking listener gets each touch first and its return value is
 * ignored. The original then runs if it is set, and its result is returned, or false when it is
 * null. An Exception from the tracking listener is logged and swallowed. decode takes its key from
 * the first char of the encoded string.
 */
package com.dralatec.traceback.ads;

import android.view.MotionEvent;
import android.view.View;

/**
 * Connects two {@link android.view.View.OnTouchListener}.
 */
public final class DualTouchListener implements View.OnTouchListener {

    // Counters that only select which branch runs.
    private static int flowState = 0;
    private static int flowStep = 1;
    private static long xorKey = -1920568035289811875L;
    private View.OnTouchListener originalListener;
    private View.OnTouchListener trackingListener;

    /**
     * The constructor.
     *
     * @param  original  first listener gets called after second
     * @param  tracking  second listener gets called first
     */
    public DualTouchListener(View.OnTouchListener original, View.OnTouchListener tracking) { this.originalListener = original; this.trackingListener = tracking; }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Stays false when originalListener is null, so the touch is reported as unhandled.
        boolean handled = false;
        int step = flowState + 31;
        flowStep = step % 128;
        if (step % 2 == 0) {}
        try {
            this.trackingListener.onTouch(view, motionEvent);
        } catch (Exception e) {
            // Both arguments decode empty literals, so both messages are "".
            ErrorLogger.logError(decode("")
                    .intern(),
                    decode("")
                    .intern(), e, false);
        }
        if (this.originalListener != null) {
            int nextStep = flowStep + 59;
            flowState = nextStep % 128;
            if (nextStep % 2 != 0) {}
            handled = this.originalListener.onTouch(view, motionEvent);
        }
        return handled;
    }

    // Decodes a string whose first character is the key for the rest.
    private static String decode(String s) {
        // Null or empty input returns "" before encoded[0] is read.
        if (s == null || s.isEmpty()) return "";
        int i = 1;
        Object chars;
        switch (s != null ? 1 : 0) {
            case 0:
                chars = s;
                break;
            default:
                chars = s.toCharArray();
                break;
        }
        char[] encoded = (char[]) chars;
        char key = encoded[0];
        // The first char is the key, so the output is one char shorter than the input.
        char[] decoded = new char[encoded.length - 1];
        while (true) {
            switch (i < encoded.length ? 77 : 80) {
                case 80:
                    return new String(decoded);
                default:
                    {
                        int step = flowState + 79;
                        flowStep = step % 128;
                        if (step % 2 == 0) {}
                        // Input char i, counting from 1, is XORed with i * key and with xorKey,
                        // then cut to 16 bits and stored at i - 1; e.g. "xy" gives one char, 'y' ^
                        // 'x' ^ xorKey.
                        decoded[i - 1] = (char) (int) (encoded[i] ^ i * key ^ xorKey);
                        i++;
                        int nextStep = flowState + 73;
                        flowStep = nextStep % 128;
                        if (nextStep % 2 == 0) {}
                        continue;
                    }
            }
        }
    }
}
