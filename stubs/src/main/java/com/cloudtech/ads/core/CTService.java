/*
 * Plain stand-in for the CloudTech SDK (com.cloudtech.ads.core.CTService): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.cloudtech.ads.core;

public class CTService {
}
