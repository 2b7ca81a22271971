/*
 * Plain stand-in for the MoPub SDK's MraidVideoPlayerActivity: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import android.app.Activity;

/**
 * Activity that plays a VAST video; its intent extras carry the video config.
 */
public class MraidVideoPlayerActivity extends Activity {
}
