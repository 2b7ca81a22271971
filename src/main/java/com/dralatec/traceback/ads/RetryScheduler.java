/*
 * Attribution starter that posts a RetryStarter to the main thread to read AppsFlyer's stored
 * conversion data for the AppsFlyerAttribution it shares. Its static helpers read the shared
 * attempt count, reported flag and listener state through to that attribution, and the retry
 * classes decide from these whether to try again. The context kept at start is used for every
 * read.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Reads the conversion data AppsFlyer keeps (its referrer or its saved data) for an {@link AppsFlyerAttribution}:
 * once at start (RetryStarter), then every five seconds while the AppsFlyer listener is hooked, nothing is
 * reported yet and fewer than 20 attempts were made (RetryRunnable). It shares the state of the attribution.
 */
final class RetryScheduler implements AttributionStarter {
    private final AppsFlyerAttribution owner;
    /**
     * Null until start runs; sendConversionData needs it set.
     */
    private Context context;

    RetryScheduler(AppsFlyerAttribution owner) {
        this.owner = owner;
    }

    @Override
    public final void start(Context context, AttributionListener listener) {
        // Kept here because the reads run later, from the posted task.
        this.context = context;
        // Posted rather than run inline, so the first read happens on the main thread after start
        // has returned.
        new Handler(Looper.getMainLooper()).post(new RetryStarter(this, listener));
    }

    /**
     * These helpers keep no state of their own and read everything from the shared owner.
     */
    static int getAttempts(RetryScheduler scheduler) {
        return AppsFlyerAttribution.getAttempts(scheduler.owner);
    }

    static boolean isReported(RetryScheduler scheduler) {
        return AppsFlyerAttribution.isReported(scheduler.owner);
    }

    static int incrementAttempts(RetryScheduler scheduler) {
        return AppsFlyerAttribution.incrementAttempts(scheduler.owner);
    }

    static boolean isListenerRegistered(RetryScheduler scheduler) {
        return AppsFlyerAttribution.isListenerRegistered(scheduler.owner);
    }

    // Throws a RuntimeException while AppsFlyer holds no conversion data.
    static void sendConversionData(RetryScheduler scheduler, AttributionListener listener) {
        // Reads the referrer parameters from the context saved at start and hands them, with the
        // listener, to the owner's sendData.
        AppsFlyerAttribution.sendData(scheduler.owner, scheduler.context,
                AppsFlyerAttribution.readReferrerParams(scheduler.context), listener);
    }
}
