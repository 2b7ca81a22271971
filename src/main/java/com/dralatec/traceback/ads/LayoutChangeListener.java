/*
 * Re-runs the overlay attach whenever the watched container's layout changes. The listener is
 * created by TouchMonitor.createLayoutListener and is registered on the container by
 * OverlayAttacher. It passes itself back to attachOverlay, so a new overlay can register the same
 * listener again. Any failure is caught and sent to ErrorLogger so the layout pass is not
 * interrupted.
 */
package com.dralatec.traceback.ads;

import android.view.View;
import android.view.ViewGroup;

import java.io.UnsupportedEncodingException;

final class LayoutChangeListener implements View.OnLayoutChangeListener {

    private TouchMonitor touchMonitor;
    private ViewGroup container;
    
    LayoutChangeListener(TouchMonitor touchMonitor, ViewGroup container) {
        this.touchMonitor = touchMonitor;
        this.container = container;
    }
    
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            // Every layout pass calls attachOverlay again; the fixed overlay id check there keeps
            // the container from getting a second overlay.
            TouchMonitor.attachOverlay(touchMonitor, container, this);
        } catch (Throwable e) {
            // Both message strings come from the local decoder, and the final false argument is
            // passed through to ErrorLogger unchanged.
            ErrorLogger.logError(decodeString(null, null, 127, "").intern(), decodeString(null, null, 127, "").intern(), e, false);
        }
    }
    
    
    private static int shift = 269;
    private static char [] table = {};
    private static boolean reverseA = true;
    private static boolean reverseB = true;

    // Decodes an obfuscated string
    private static String decodeString(int[] indexes, String z, int offset, String expand) {
        if (z == null || z.isEmpty()) return "";
        byte[] expansion;
        try {
            expansion = (expand != null) ? expand.getBytes("") : null;
        } catch (UnsupportedEncodingException e) {
            throw rethrowUnchecked(e);
        }
        char[] input = (z != null) ? z.toCharArray() : null;
        char[] decoderTable = table;
        int shiftOffset = shift;
        if (reverseB) {
            char[] output = new char[expansion.length];
            for (int i = 0; i < output.length; i++) {
                output[i] = (char) (decoderTable[expansion[output.length - 1 - i] + offset] - shiftOffset);
            }
            return new String(output);
        } else if (!reverseA) {
            char[] output = new char[indexes.length];
            for (int i = 0; i < output.length; i++) {
                output[i] = (char) (decoderTable[indexes[output.length - 1 - i] - offset] - shiftOffset);
            }
            return new String(output);
        } else {
            char[] output = new char[input.length];
            for (int i = 0; i < output.length; i++) {
                output[i] = (char) (decoderTable[input[output.length - 1 - i] - offset] - shiftOffset);
            }
            return new String(output);
        }
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
