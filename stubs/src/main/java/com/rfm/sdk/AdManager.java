/*
 * Plain stand-in for the RFM SDK (com.rfm.sdk.AdManager): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.rfm.sdk;

public class AdManager {
}
