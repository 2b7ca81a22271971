/*
 * Plain stand-in for the Fuse (Upsight) SDK (com.upsight.mediation.FuseSDK): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.upsight.mediation;

public class FuseSDK {
}
