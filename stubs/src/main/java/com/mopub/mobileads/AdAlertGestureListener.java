/*
 * Plain stand-in for the MoPub SDK's AdAlertGestureListener: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import com.mopub.common.AdReport;

/**
 * Gesture listener of an ad web view; the SDK reads its ad report by reflection.
 */
public class AdAlertGestureListener {

    private final AdReport mAdReport;

    public AdAlertGestureListener(AdReport adReport) {
        mAdReport = adReport;
    }
}
