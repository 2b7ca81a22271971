/*
 * Worker-thread half of AsyncStore.getPlainAsync: reads the key synchronously, then posts a
 * GetPlainResultTask through MainThread.runOnMainThread; callback is package-visible for that
 * result task.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class GetPlainTask extends SafeRunnable {
    private AsyncStore asyncStore;
    final AsyncStore.StringCallback callback;
    private String key;

    GetPlainTask(AsyncStore astore, String key, AsyncStore.StringCallback cb) {
        this.asyncStore = astore;
        this.key = key;
        this.callback = cb;
    }

    @Override
    public void safeRun() {
        final String value = asyncStore.getPlain(key);
        MainThread.runOnMainThread(new GetPlainResultTask(this, value));
    }
}
