/*
 * Plain stand-in for the AppTracker SDK (com.apptracker.android.track.AppTracker): only the members the SDK calls (none: the SDK probes for the class by its literal).
 */
package com.apptracker.android.track;

public class AppTracker {
}
