/*
 * Plain stand-in for the MoPub SDK's MraidActivity: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import android.app.Activity;

import com.mopub.mraid.MraidController;

/**
 * Activity that shows an MRAID interstitial; the SDK reads its controller by reflection.
 */
public class MraidActivity extends Activity {

    private MraidController mMraidController;
}
