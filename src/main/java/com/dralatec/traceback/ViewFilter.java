package com.dralatec.traceback;

import android.view.View;

/**
 * Tells whether a view is kept as an ad view.
 */
public interface ViewFilter {
    boolean shouldKeep(View view);
}
