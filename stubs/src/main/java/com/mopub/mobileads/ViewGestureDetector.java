/*
 * Plain stand-in for the MoPub SDK's ViewGestureDetector: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import com.mopub.common.AdReport;

/**
 * Gesture detector of an ad web view; the SDK reads its gesture listener by reflection.
 */
public class ViewGestureDetector {

    private final AdAlertGestureListener mAdAlertGestureListener;

    public ViewGestureDetector(AdReport adReport) {
        mAdAlertGestureListener = new AdAlertGestureListener(adReport);
    }
}
