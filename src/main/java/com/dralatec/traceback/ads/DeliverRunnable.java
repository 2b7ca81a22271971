package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

/**
 * Hands the result to the listener.
 */
final class DeliverRunnable extends SafeRunnable {
    private CacheFetchTask outer;
    private HttpListener listener;
    private StoredEvent event;

    DeliverRunnable(CacheFetchTask outerRef, HttpListener listener, StoredEvent event) {
        this.outer = outerRef;
        this.listener = listener;
        this.event = event;
    }

    @Override
    public final void safeRun() throws Exception {
        this.listener.onResponse(this.event);
    }
}
