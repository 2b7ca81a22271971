/*
 * Sits in the ad SDK's native-ads package only to return the package-private NativeAdViewHelper
 * class object, which code outside that package cannot name directly.
 */
package com.mopub.nativeads;

/**
 * The SDK's own helper inside the ad SDK's native-ads package: it hands out the package-private class that
 * keeps the static map of ad views to native ads.
 */
public final class TBNativeAdViewHelper {

    private TBNativeAdViewHelper() {
    }

    /**
     * @return the class holding the static {@code WeakHashMap<View, NativeAd>}
     */
    public static Class getNativeAdViewHelperClass() {
        return NativeAdViewHelper.class;
    }
}
