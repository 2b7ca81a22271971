/*
 * Retries a fetch that was deferred while offline: the fetch task registers it with the network
 * receiver, and perform() hands the saved listener and provider back to the manager.
 */
package com.dralatec.traceback.ads;

/**
 * Internal callback for when connectivity is restored to trigger fetch operation.
 */
final class CacheCallback implements Action {
    private CacheFetchTask outer;
    private HttpListener listener;
    private CacheManager.Provider provider;

    CacheCallback(CacheFetchTask outerRef, HttpListener listener, CacheManager.Provider
            provider) {
        this.outer = outerRef;
        this.listener = listener;
        this.provider = provider;
    }

    @Override
    public final void perform() {
        // Removing itself first stops later connectivity events from resubmitting the same
        // request.
        this.outer.manager.networkReceiver.removeListener(this);
        this.outer.manager.execute(this.listener, this.provider);
    }
}
