/*
 * Posted by putWithTimestampAsync, it runs both writes of putWithTimestamp on the worker thread,
 * so the value and its timestamp stay ordered with other queued operations; nothing is reported
 * back.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class PutWithTimestampTask extends SafeRunnable {
    private AsyncStore asyncStore;
    private AsyncStore.Callback cb;
    private String key;
    private String value;

    PutWithTimestampTask(AsyncStore asyncStore, String key, String value) {
        this.asyncStore = asyncStore;
        this.key = key;
        this.value = value;
        this.cb = null;
    }

    @Override
    public void safeRun() {
        asyncStore.putWithTimestamp(key, value);
    }

}
