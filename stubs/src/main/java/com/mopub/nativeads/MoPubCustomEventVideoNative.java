/*
 * Plain stand-in for the MoPub SDK's MoPubCustomEventVideoNative: only the members the SDK calls or names.
 */
package com.mopub.nativeads;

/**
 * Custom event of video native ads.
 */
public class MoPubCustomEventVideoNative {

    /**
     * A video native ad; its views' click listeners are its own inner classes.
     */
    public static class MoPubVideoNativeAd extends BaseNativeAd {
    }
}
