/*
 * Plain stand-in for the Fyber Marketplace (Inneractive) SDK (com.fyber.inneractive.sdk.external.InneractiveAdManager): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
}
