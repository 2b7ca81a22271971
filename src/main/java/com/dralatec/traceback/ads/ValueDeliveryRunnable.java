package com.dralatec.traceback.ads;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

/**
 * Delivers one fetched value to its listener as the pair (cacheKey, value). ValueFetchTask posts
 * it to the main thread after storing the value, so the listener runs there through
 * SafeRunnable.safeRun.
 */
final class ValueDeliveryRunnable extends SafeRunnable {
    private ValueFetchTask task;
    private OnValueReceivedListener listener;
    private String cacheKey;
    private String value;

    ValueDeliveryRunnable(ValueFetchTask task, OnValueReceivedListener listener,
                          String cacheKey, String value) {
        this.task = task;
        this.listener = listener;
        this.cacheKey = cacheKey;
        this.value = value;
    }

    @Override
    public final void safeRun() {
        listener.onValueReceived(cacheKey, value);
    }
}
