/*
 * Plain stand-in for the legacy Vungle SDK (com.vungle.publisher.VunglePub): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.vungle.publisher;

public class VunglePub {
}
