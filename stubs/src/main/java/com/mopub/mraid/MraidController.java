/*
 * Plain stand-in for the MoPub SDK's MraidController: only the members the SDK calls or names.
 */
package com.mopub.mraid;

import android.content.Context;

import com.mopub.common.AdReport;

/**
 * Controller of an MRAID ad; the SDK reads its ad report by reflection.
 */
public class MraidController {

    private final AdReport mAdReport;

    public MraidController(Context context, AdReport adReport) {
        mAdReport = adReport;
    }
}
