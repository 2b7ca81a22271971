/*
 * Plain stand-in for the Facebook Audience Network SDK's InterstitialAd: only the members the SDK calls.
 */
package com.facebook.ads;

import android.content.Context;

/**
 * A full-screen ad.
 */
public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener adListener;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String getPlacementId() {
        return placementId;
    }

    public void setAdListener(InterstitialAdListener adListener) {
        this.adListener = adListener;
    }
}
