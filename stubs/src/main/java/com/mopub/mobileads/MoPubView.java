/*
 * Plain stand-in for the MoPub SDK's MoPubView: only the members the SDK calls or names (its class name).
 */
package com.mopub.mobileads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The banner view an app places in its layout.
 */
public class MoPubView extends FrameLayout {

    public MoPubView(Context context) {
        super(context);
    }
}
