/*
 * Plain stand-in for the Google Mobile Ads SDK's AdListener: only the members the SDK calls.
 */
package com.google.android.gms.ads;

/**
 * Callbacks of a banner or interstitial ad; every callback does nothing unless overridden.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdLoaded() {
    }
}
