/*
 * Worker-thread half of AsyncStore.isExpiredAsync: carries key and maxAgeMillis unchanged, runs
 * the synchronous expiry check, and posts an IsExpiredResultTask through
 * MainThread.runOnMainThread so the callback runs there.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class IsExpiredTask extends SafeRunnable {
    private AsyncStore asyncStore;
    final AsyncStore.BooleanCallback callback;
    private String key;
    private long maxAgeMillis;

    IsExpiredTask(AsyncStore astore, String key, long maxAge, AsyncStore.BooleanCallback cb) {
        this.asyncStore = astore;
        this.key = key;
        this.maxAgeMillis = maxAge;
        this.callback = cb;
    }

    @Override
    public void safeRun() {
        boolean value = asyncStore.isExpired(key, maxAgeMillis);
        MainThread.runOnMainThread(new IsExpiredResultTask(this, value));
    }
}
