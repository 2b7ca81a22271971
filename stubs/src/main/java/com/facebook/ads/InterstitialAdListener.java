/*
 * Plain stand-in for the Facebook Audience Network SDK's InterstitialAdListener: only the members the SDK calls.
 */
package com.facebook.ads;

/**
 * Callbacks of an interstitial ad.
 */
public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
