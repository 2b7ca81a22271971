/*
 * Sends conversion data to the listener once at once, then five seconds later posts a
 * RetryRunnable on the main thread, which checks the scheduler and may send again.
 */
package com.dralatec.traceback.ads;

import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.SafeRunnable;

final class RetryStarter extends SafeRunnable {
    private RetryScheduler scheduler;
    private AttributionListener listener;

    RetryStarter(RetryScheduler retryScheduler, AttributionListener attributionListener) {
        this.scheduler = retryScheduler;
        this.listener = attributionListener;
    }

    @Override
    public final void safeRun() {
        RetryScheduler.sendConversionData(scheduler, listener);
        // Running RetryRunnable on the main looper gives its no-argument Handler a looper to post
        // further retries on.
        new Handler(Looper.getMainLooper()).postDelayed(new RetryRunnable(scheduler, listener), 5000);
    }
}
