/*
 * Plain stand-in for the AerServ SDK (com.aerserv.sdk.AerServSdk): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.aerserv.sdk;

public class AerServSdk {
}
