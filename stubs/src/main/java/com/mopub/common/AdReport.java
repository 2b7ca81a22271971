/*
 * Plain stand-in for the MoPub SDK's AdReport: only the members the SDK calls or names.
 */
package com.mopub.common;

import com.mopub.network.AdResponse;

import java.io.Serializable;

/**
 * Report of a served ad; the SDK reads its ad response by reflection.
 */
public class AdReport implements Serializable {

    private final AdResponse mAdResponse;

    public AdReport(AdResponse adResponse) {
        mAdResponse = adResponse;
    }
}
