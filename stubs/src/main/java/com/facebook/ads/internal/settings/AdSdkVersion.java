/*
 * Plain stand-in for the Facebook Audience Network SDK's AdSdkVersion: only the members the SDK names (its class).
 */
package com.facebook.ads.internal.settings;

/**
 * Holds the SDK's version.
 */
public class AdSdkVersion {
}
