/*
 * Plain stand-in for the HyprMX SDK (com.hyprmx.android.sdk.utility.HyprMXProperties): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.hyprmx.android.sdk.utility;

public class HyprMXProperties {
}
