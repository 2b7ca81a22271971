/*
 * Plain stand-in for the MoPub SDK's MoPubStaticNativeAdRenderer: only the members the SDK calls or names.
 */
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Renderer of static native ads; it keeps the views it rendered in a map.
 */
public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {

    WeakHashMap<View, Object> mViewHolderMap = new WeakHashMap<>();

    public void renderAdView(View view, BaseNativeAd ad) {
        // Stores the ad; MoPub stores a view holder.
        mViewHolderMap.put(view, ad);
    }
}
