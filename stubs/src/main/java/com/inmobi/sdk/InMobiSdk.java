/*
 * Plain stand-in for the InMobi SDK (com.inmobi.sdk.InMobiSdk): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.inmobi.sdk;

public class InMobiSdk {
}
