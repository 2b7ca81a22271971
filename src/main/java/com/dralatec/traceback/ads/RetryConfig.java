package com.dralatec.traceback.ads;

/**
 * Holds a scheduler together with the listener it works on.
 */
final class RetryConfig {
    private static int index = 0;
    private static int step = 1;
    private static long seed = 3898386229746453960L;

    private RetryScheduler scheduler;
    private AttributionListener listener;

    /**
     * Both references are stored as given, without a null check.
     */
    RetryConfig(RetryScheduler scheduler, AttributionListener attributionListener) {
        this.scheduler = scheduler;
        this.listener = attributionListener;
    }

}
