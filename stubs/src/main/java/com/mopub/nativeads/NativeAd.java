/*
 * Plain stand-in for the MoPub SDK's NativeAd: only the members the SDK calls or names.
 */
package com.mopub.nativeads;

import android.content.Context;

/**
 * A loaded native ad: the network's ad, its renderer and its ad unit.
 */
public class NativeAd {

    private final MoPubAdRenderer mMoPubAdRenderer;
    private final BaseNativeAd mBaseNativeAd;
    private final String mAdUnitId;
    private boolean mRecordedImpression;
    private boolean mIsClicked;

    public NativeAd(Context context, MoPubAdRenderer moPubAdRenderer, String adUnitId, BaseNativeAd baseNativeAd) {
        mMoPubAdRenderer = moPubAdRenderer;
        mAdUnitId = adUnitId;
        mBaseNativeAd = baseNativeAd;
        // These listeners only set flags, while MoPub's NativeAd records the impression or click,
        // fires its trackers and tells its listener.
        mBaseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                mRecordedImpression = true;
            }

            @Override
            public void onAdClicked() {
                mIsClicked = true;
            }
        });
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return mMoPubAdRenderer;
    }

    public BaseNativeAd getBaseNativeAd() {
        return mBaseNativeAd;
    }
}
