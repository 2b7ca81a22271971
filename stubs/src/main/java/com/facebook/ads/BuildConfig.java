/*
 * Plain stand-in for the Facebook Audience Network SDK's BuildConfig: only the members the SDK names (its class).
 */
package com.facebook.ads;

/**
 * The SDK's build constants.
 */
public final class BuildConfig {
}
