/*
 * Takes the store's boolean answer for one cached key and records it on the owning loader. If the
 * session's debug flag is set and the loader's stored flag is true, it starts a ValueFetchTask
 * with the key pair and listener.
 */
package com.dralatec.traceback.ads;

final class CacheResultCallback implements AsyncStore.BooleanCallback {
    final ValueLoadCallback loader;
    private SessionManager session;

    CacheResultCallback(ValueLoadCallback loader, SessionManager session) {
        this.loader = loader;
        this.session = session;
    }

    @Override
    public final void onResult(boolean connected) {
        // Only the first result is recorded, because finished is never cleared here. Later
        // callbacks leave connected as it is, so the check below may read an earlier call's value
        // rather than this call's argument.
        synchronized (this) {
            if (!loader.owner.finished) {
                loader.owner.connected = connected;
                loader.owner.finished = true;
            }
        }
        if (session.isDebugFlag() && loader.owner.connected) {
            Clock.executeTask(new ValueFetchTask(this), loader.fullKey, loader.cacheKey, loader.listener);
        }
    }
}
