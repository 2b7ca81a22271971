/*
 * Plain stand-in for the Heyzap SDK (com.heyzap.sdk.ads.HeyzapAds): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.heyzap.sdk.ads;

public class HeyzapAds {
}
