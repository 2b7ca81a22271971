/*
 * Plain stand-in for the Amazon ads SDK (com.amazon.device.ads.AdRegistration): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.amazon.device.ads;

public class AdRegistration {
}
