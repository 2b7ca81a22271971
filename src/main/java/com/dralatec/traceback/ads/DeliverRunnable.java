/*
 * Posted to the main thread by the fetch task when the provider returns a response, it passes that
 * response unchanged to the listener's onResponse, so the listener runs on the main thread.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

/**
 * Hands the result to the listener.
 */
final class DeliverRunnable extends SafeRunnable {
    private CacheFetchTask outer;
    private HttpListener listener;
    private HttpResponse response;

    DeliverRunnable(CacheFetchTask outerRef, HttpListener listener, HttpResponse response) {
        this.outer = outerRef;
        this.listener = listener;
        this.response = response;
    }

    @Override
    public final void safeRun() throws Exception {
        this.listener.onResponse(this.response);
    }
}
