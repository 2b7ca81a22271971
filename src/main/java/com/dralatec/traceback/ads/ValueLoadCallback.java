/*
 * Listener queued on the session for one key pair. When the session responds, it asks the store
 * whether the cached entry is older than the session's maximum age, and hands the answer to a
 * CacheResultCallback.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.OnValueReceivedListener;

final class ValueLoadCallback implements ResponseListener {
    final RemoteValueLoader owner;
    final String cacheKey;
    final String fullKey;
    final OnValueReceivedListener listener;

    ValueLoadCallback(RemoteValueLoader owner, String cacheKey, String fullKey,
                      OnValueReceivedListener listener) {
        this.owner = owner;
        this.cacheKey = cacheKey;
        this.fullKey = fullKey;
        this.listener = listener;
    }

    @Override
    public final void onResponse(SessionManager sessionManager) {
        // Each response creates a new CacheResultCallback, which reads the keys and listener back
        // from this object.
        owner.store.isExpiredAsync(cacheKey, sessionManager.getMaxAge(),
                new CacheResultCallback(this, sessionManager));
    }
}
