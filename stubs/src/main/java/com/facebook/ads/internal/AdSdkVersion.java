/*
 * Plain stand-in for the Facebook Audience Network SDK's internal AdSdkVersion (older SDKs): only the members the
 * SDK names (its class).
 */
package com.facebook.ads.internal;

/**
 * Holds the SDK's version.
 */
public class AdSdkVersion {
}
