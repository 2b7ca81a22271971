/*
 * Plain stand-in for the MoPub SDK's MediaLayout: only the members the SDK calls or names (its class).
 */
package com.mopub.nativeads;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Layout that holds a native video ad's media.
 */
public class MediaLayout extends RelativeLayout {

    public MediaLayout(Context context) {
        super(context);
    }
}
