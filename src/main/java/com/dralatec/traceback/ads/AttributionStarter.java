/*
 * Contract for an attribution source that is started with a context and reports to a listener.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

/**
 * A source of attribution data (AppsFlyer, Adjust, the install referrer): once started it hands what it finds
 * to the listener.
 */
public interface AttributionStarter {

    void start(Context context, AttributionListener listener);
}
