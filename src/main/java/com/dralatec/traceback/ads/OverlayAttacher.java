/*
 * Adds the touch overlay to its container as a MATCH_PARENT child and then registers the layout
 * listener on that container. attachOverlay runs it directly first and posts it to the main looper
 * if that throws.
 */
package com.dralatec.traceback.ads;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

final class OverlayAttacher implements Runnable {

    private TouchMonitor touchMonitor;
    private ViewGroup container;
    private RelativeLayout overlay;
    private View.OnLayoutChangeListener listener;
    
    
    OverlayAttacher(TouchMonitor touchMonitor, ViewGroup container, RelativeLayout overlay, View.OnLayoutChangeListener listener) {
        this.touchMonitor = touchMonitor;
        this.container = container;
        this.overlay = overlay;
        this.listener = listener;
    }
    
    
    @Override
    public final void run() {
        container.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Removing before adding keeps the listener registered only once, even when this runs
        // again for the same container.
        container.removeOnLayoutChangeListener(listener);
        container.addOnLayoutChangeListener(listener);
    }
    
}
