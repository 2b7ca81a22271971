/*
 * Holds the single ad-config key whose value names the ad activity or ad view class to watch; the
 * class cannot be instantiated.
 */
package com.dralatec.traceback.ads;

/**
 * Keys the ad holders read from an ad config (the JSON a connector's listener hands to setup*AdHandler). They are
 * hidden names, like the keys the integrations write under: they read "".
 */
final class AdConfigKeys {
    /** Class name of the ad activity or ad view to watch. */
    static final String CLASS_NAME = "";

    private AdConfigKeys() {
    }
}
