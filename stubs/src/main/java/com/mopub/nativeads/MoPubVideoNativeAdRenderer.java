/*
 * Plain stand-in for the MoPub SDK's MoPubVideoNativeAdRenderer: only the members the SDK calls or names.
 */
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Renderer of video native ads; it keeps the views it rendered in a map.
 */
public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {

    WeakHashMap<View, Object> mViewHolderMap = new WeakHashMap<>();
}
