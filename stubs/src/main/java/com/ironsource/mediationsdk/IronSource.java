/*
 * Plain stand-in for the ironSource SDK (com.ironsource.mediationsdk.IronSource): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.ironsource.mediationsdk;

public class IronSource {
}
