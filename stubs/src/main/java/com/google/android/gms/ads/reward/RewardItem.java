/*
 * Plain stand-in for the Google Mobile Ads SDK's RewardItem: only the members the SDK calls.
 */
package com.google.android.gms.ads.reward;

/**
 * The reward given for a watched rewarded video.
 */
public interface RewardItem {

    int getAmount();

    String getType();
}
