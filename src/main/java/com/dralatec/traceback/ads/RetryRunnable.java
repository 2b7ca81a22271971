package com.dralatec.traceback.ads;

import android.os.Handler;

import com.dralatec.traceback.SafeRunnable;

final class RetryRunnable extends SafeRunnable {
    private RetryScheduler scheduler;
    private AttributionListener2 request;

    RetryRunnable(RetryScheduler retryScheduler, AttributionListener2 attributionListener) {
        this.scheduler = retryScheduler;
        this.request = attributionListener;
    }

    @Override
    public final void safeRun() {
        // When access$7600 is false nothing runs and no further retry is posted.
        if (!RetryScheduler.access$7600(scheduler)) return;
        if (!RetryScheduler.access$7400(scheduler)) {
            try {
                RetryScheduler.access$7500(scheduler);
                RetryScheduler.access$7700(scheduler, request);
            } catch (Exception e) {
                // Runtime failures are retried every 5 seconds while the attempt count stays below 20.
                if (e instanceof RuntimeException && (RetryScheduler.access$7300(scheduler) < 20)) {
                    // Reposts this same instance. A no-argument Handler uses the current thread's
                    // looper, which is the main looper when RetryStarter posted it. Other
                    // exceptions end retrying.
                    new Handler().postDelayed(this, 5000);
                }
            }
        }
    }
}
