/*
 * Provides a full-size RelativeLayout that sees every touch passing to its children. It stores
 * each touch as a Checkpoint in TouchMonitor and then notifies observers, and it never consumes
 * the event.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

final class TouchOverlay extends RelativeLayout {

    private TouchMonitor touchMonitor;
    
    TouchOverlay(TouchMonitor touchMonitor, Context context) {
        super(context);
        this.touchMonitor = touchMonitor;
    }
    
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            // Raw screen coordinates are rounded to ints and stored with both wall-clock and
            // elapsed-realtime timestamps.
            Checkpoint touch = new Checkpoint(Math.round(ev.getRawX()), Math.round(ev.getRawY()), Clock.getTimeMillis(), Clock.getElapsedRealtime());
            touchMonitor.setLastTouch(touch);
            touchMonitor.notifyObservers(touch);
        } catch (Throwable e) {
            ErrorLogger.logError(decodeString("").intern(), decodeString("").intern(), e, false);
        }
        // Returning the superclass result leaves interception to RelativeLayout, so the touch
        // still reaches the views underneath.
        return super.onInterceptTouchEvent(ev);
    }
    
    
    private static long xorKey = - 3958129706173862348L;

    // Decodes an obfuscated string
    private static String decodeString(String z) {
        if (z == null || z.isEmpty()) return "";
        char[] input = (z != null) ? z.toCharArray() : null;
        char key = input[0];
        char[] output = new char[input.length - 1];
        for (int i = 1; i < input.length; i++) {
            output[i-1] = (char) (i * key ^ input[i] ^ xorKey);
        }
        String result = new String(output);
        return result;
    }
}
