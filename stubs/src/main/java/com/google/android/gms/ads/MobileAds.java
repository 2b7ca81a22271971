/*
 * Plain stand-in for the Google Mobile Ads SDK's MobileAds: only the members the SDK calls (its class, as a probe).
 */
package com.google.android.gms.ads;

/**
 * Entry point of the ad SDK.
 */
public class MobileAds {
}
