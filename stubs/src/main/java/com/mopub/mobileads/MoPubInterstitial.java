/*
 * Plain stand-in for the MoPub SDK's MoPubInterstitial: only the members the SDK calls or names (its class).
 */
package com.mopub.mobileads;

/**
 * Interstitial ad of the ad SDK.
 */
public class MoPubInterstitial {
}
