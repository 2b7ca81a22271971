/*
 * Plain stand-in for the OpenX SDK (com.openx.view.plugplay.sdk.OXSettings): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.openx.view.plugplay.sdk;

public class OXSettings {
}
