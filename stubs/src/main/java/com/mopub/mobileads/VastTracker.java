/*
 * Plain stand-in for the MoPub SDK's VastTracker: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import java.io.Serializable;

/**
 * A VAST tracking URL; the SDK reads the URL by reflection.
 */
public class VastTracker implements Serializable {

    private final String mTrackingUrl;

    public VastTracker(String trackingUrl) {
        mTrackingUrl = trackingUrl;
    }
}
