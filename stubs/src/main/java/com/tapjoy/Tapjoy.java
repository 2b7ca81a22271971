/*
 * Plain stand-in for the Tapjoy SDK (com.tapjoy.Tapjoy): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.tapjoy;

public class Tapjoy {
}
