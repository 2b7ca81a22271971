/*
 * Posted by removePlainAsync, it removes the key on the shared worker thread, after every
 * operation posted before it; no result is reported.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class RemovePlainTask extends SafeRunnable {
    private AsyncStore asyncStore;
    private AsyncStore.Callback cb;
    private String key;

    RemovePlainTask(AsyncStore asyncStore, String key) {
        this.asyncStore = asyncStore;
        this.key = key;
        this.cb = null;
    }

    @Override
    public void safeRun() {
        asyncStore.removePlain(key);
    }

}
