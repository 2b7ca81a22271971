/*
 * Plain stand-in for the LifeStreet SDK (com.lifestreet.android.lsmsdk.SlotController): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.lifestreet.android.lsmsdk;

public class SlotController {
}
