/*
 * Plain stand-in for the Facebook Audience Network SDK's AdListener: only the members the SDK calls.
 */
package com.facebook.ads;

/**
 * Callbacks of an ad.
 */
public interface AdListener {

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
