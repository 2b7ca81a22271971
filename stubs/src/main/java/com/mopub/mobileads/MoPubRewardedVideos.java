/*
 * Plain stand-in for the MoPub SDK's MoPubRewardedVideos: only the members the SDK calls or names (its class).
 */
package com.mopub.mobileads;

/**
 * Rewarded-video entry class of the ad SDK.
 */
public class MoPubRewardedVideos {
}
