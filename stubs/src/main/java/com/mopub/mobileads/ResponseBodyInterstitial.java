/*
 * Plain stand-in for the MoPub SDK's ResponseBodyInterstitial: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import com.mopub.common.AdReport;

/**
 * Base of the interstitials built from a response body; the SDK reads its ad report by reflection.
 */
public abstract class ResponseBodyInterstitial {

    protected AdReport mAdReport;

    protected ResponseBodyInterstitial(AdReport adReport) {
        mAdReport = adReport;
    }
}
