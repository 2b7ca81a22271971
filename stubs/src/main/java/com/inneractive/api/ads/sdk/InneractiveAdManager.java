/*
 * Plain stand-in for the Inneractive SDK (com.inneractive.api.ads.sdk.InneractiveAdManager): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.inneractive.api.ads.sdk;

public class InneractiveAdManager {
}
