/*
 * Fallback poll for attribution data when the wrapped AppsFlyer callback has not reported. Each
 * run counts an attempt, reads the referrer parameters and sends them. A RuntimeException
 * reschedules the task 5000 ms later while fewer than 20 attempts have been made, so the last read
 * happens about 100 s after start.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

final class ReferrerRetryTask extends SafeRunnable {
    private AppsFlyerAttribution owner;
    private Context context;
    private AttributionListener callback;

    ReferrerRetryTask(AppsFlyerAttribution owner, Context context, AttributionListener callback) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        // Nothing is read if registration failed or a report was already made, and the chain then
        // ends.
        if (AppsFlyerAttribution.isListenerRegistered(owner) && !AppsFlyerAttribution.isReported(owner)) {
            try {
                AppsFlyerAttribution.incrementAttempts(owner);
                AppsFlyerAttribution.sendData(owner, context, AppsFlyerAttribution.readReferrerParams(context), callback);
            } catch (Exception e) {
                // No referrer data yet: retry later, up to 20 attempts
                if (e instanceof RuntimeException && AppsFlyerAttribution.getAttempts(owner) < 20) {
                    // This task runs on the main looper, so the new Handler reposts it there.
                    new Handler().postDelayed(this, 5000L);
                }
            }
        }
    }
}
