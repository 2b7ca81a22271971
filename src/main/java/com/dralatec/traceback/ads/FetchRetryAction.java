/*
 * Registered on the network receiver when a fetch cannot run offline. When the receiver fires it,
 * it starts the load chain for the same keys and listener again from the start.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.OnValueReceivedListener;

final class FetchRetryAction implements Action {
    private ValueFetchTask task;
    private String fullKey;
    private String cacheKey;
    private OnValueReceivedListener listener;

    FetchRetryAction(ValueFetchTask task, String fullKey, String cacheKey,
                     OnValueReceivedListener listener) {
        this.task = task;
        this.fullKey = fullKey;
        this.cacheKey = cacheKey;
        this.listener = listener;
    }

    @Override
    public final void perform() {
        // Unregisters itself first, so one failed fetch queues only one retry and later receiver
        // events do not start duplicate loads.
        task.callback.loader.owner.connection.getNetworkReceiver().removeListener(this);
        // Builds a new ValueLoadCallback rather than reusing the old task, so the expiry check
        // runs again before any new download.
        task.callback.loader.owner.requestQueue.addListener(
                new ValueLoadCallback(task.callback.loader.owner, cacheKey, fullKey, listener),
                false);
    }
}
