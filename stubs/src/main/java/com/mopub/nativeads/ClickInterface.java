/*
 * Plain stand-in for the MoPub SDK's ClickInterface: only the members the SDK calls or names.
 */
package com.mopub.nativeads;

import android.view.View;

/**
 * Handles a click on a native ad's view.
 */
public interface ClickInterface {
    void handleClick(View view);
}
