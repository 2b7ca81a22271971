/*
 * Plain stand-in for the AdColony SDK (com.adcolony.sdk.AdColony): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.adcolony.sdk;

public class AdColony {
}
