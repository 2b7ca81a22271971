/*
 * Callback pair for window root views that appear and disappear; WindowAdHolder implements it.
 */
package com.dralatec.traceback.ads;

import android.view.View;

/**
 * Receives the window views {@link ViewTracker} sees appear and disappear.
 */
interface ViewListener {
    void onViewAdded(View view);

    void onViewRemoved(View view);
}
