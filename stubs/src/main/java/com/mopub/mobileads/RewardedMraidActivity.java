/*
 * Plain stand-in for the MoPub SDK's RewardedMraidActivity: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import com.mopub.mraid.MraidController;

/**
 * Activity that shows a rewarded MRAID ad; the SDK reads its controller by reflection.
 */
public class RewardedMraidActivity extends MraidActivity {

    private MraidController mRewardedMraidController;
}
