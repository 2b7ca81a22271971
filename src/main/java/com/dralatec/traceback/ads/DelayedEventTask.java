/*
 * Keeps an ad event's data until the runnable is executed, then passes it to the tracker's
 * onAdReady, so the report happens when the runnable is run rather than when it is created.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

/**
 * Sends, a moment after {@link AdTracker#onAdLoadRetry}, the extra event of a displayed ad.
 */
final class DelayedEventTask extends SafeRunnable {
    private final AdTracker tracker;
    private final JSONObject data;

    DelayedEventTask(AdTracker tracker, JSONObject data) {
        this.tracker = tracker;
        this.data = data;
    }

    @Override
    public final void safeRun() {
        tracker.onAdReady(data);
    }
}
