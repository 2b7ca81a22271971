package com.dralatec.traceback.ads;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

final class RetryRunnable extends SafeRunnable {
    private RetryScheduler scheduler;
    private AttributionListener listener;

    RetryRunnable(RetryScheduler retryScheduler, AttributionListener attributionListener) {
        this.scheduler = retryScheduler;
        this.listener = attributionListener;
    }

    @Override
    public final void safeRun() {
        // When isListenerRegistered is false nothing runs and no further retry is posted.
        if (!RetryScheduler.isListenerRegistered(scheduler)) return;
        if (!RetryScheduler.isReported(scheduler)) {
            try {
                RetryScheduler.incrementAttempts(scheduler);
                RetryScheduler.sendConversionData(scheduler, listener);
            } catch (Exception e) {
                // Runtime failures are retried every 5 seconds while the attempt count stays below 20.
                if (e instanceof RuntimeException && (RetryScheduler.getAttempts(scheduler) < 20)) {
                    // Reposts this same instance. A no-argument Handler uses the current thread's
                    // looper, which is the main looper when RetryStarter posted it. Other
                    // exceptions end retrying.
                    new Handler().postDelayed(this, 5000);
                }
            }
        }
    }
}
