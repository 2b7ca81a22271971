/*
 * Plain stand-in for the MoPub SDK's NativeAdViewHelper: only the members the SDK calls or names
 * (the static map of views to native ads, reached through the SDK's own TBNativeAdViewHelper).
 */
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

/**
 * Keeps which native ad each ad view shows.
 */
class NativeAdViewHelper {

    private static WeakHashMap<View, NativeAd> sNativeAdMap = new WeakHashMap<>();
}
