/*
 * Plain stand-in for the MoPub SDK's MoPub class: only the members the SDK calls or names.
 */
package com.mopub.common;

/**
 * Entry class of the ad SDK; the SDK reads its static version string by reflection.
 */
public class MoPub {

    /**
     * Fixed here; in the MoPub SDK this constant carries the version of the build itself.
     */
    public static final String SDK_VERSION = "5.0.0";
}
