/*
 * One-shot layout listener. On the first layout change it removes itself, then asks the displayer
 * to display the sender again, keyed by the view's hash code in hex.
 */
package com.dralatec.traceback.ads;

import android.view.View;

/**
 * Displays a web ad again once its view has been laid out, so that the web views it holds are found.
 */
final class LayoutListener<T> implements View.OnLayoutChangeListener {
    private final WebAdDisplayer<T> displayer;
    private final T sender;

    LayoutListener(WebAdDisplayer<T> displayer, T sender) {
        this.displayer = displayer;
        this.sender = sender;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removed before display runs, so it fires for one layout only, even if displaying causes
        // another layout.
        view.removeOnLayoutChangeListener(this);
        displayer.display(sender, Integer.toHexString(view.hashCode()));
    }
}
