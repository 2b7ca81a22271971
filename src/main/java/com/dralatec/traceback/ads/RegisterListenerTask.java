/*
 * Main-thread runnable that calls registerListener for its owner, context and callback. start
 * posts it first, so the wrapper is in place before the delayed referrer retry runs.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

final class RegisterListenerTask extends SafeRunnable {
    private AppsFlyerAttribution owner;
    private Context context;
    private AttributionListener callback;

    RegisterListenerTask(AppsFlyerAttribution owner, Context context, AttributionListener callback) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        AppsFlyerAttribution.registerListener(owner, context, callback);
    }
}
