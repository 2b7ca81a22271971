/*
 * Plain stand-in for the Flurry SDK (com.flurry.android.FlurryAgent): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.flurry.android;

public class FlurryAgent {
}
