/*
 * Plain stand-in for the Facebook Audience Network SDK's NativeAdListener: only the members the SDK names (its class).
 */
package com.facebook.ads;

/**
 * Callbacks of a native ad.
 */
public interface NativeAdListener extends AdListener {
}
