/*
 * Worker-thread half of AsyncStore.getAllAsync: runs the prefix query synchronously, then posts a
 * GetAllResultTask via MainThread.runOnMainThread so the callback is invoked there. callback is
 * package-visible so that result task can read it.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;

final class GetAllTask extends SafeRunnable {
    private AsyncStore asyncStore;
    final AsyncStore.MapCallback callback;
    private String key;

    GetAllTask(AsyncStore astore, String key, AsyncStore.MapCallback cb) {
        this.asyncStore = astore;
        this.key = key;
        this.callback = cb;
    }

    @Override
    public void safeRun() {
        HashMap<String, String> values = asyncStore.getAll(key);
        MainThread.runOnMainThread(new GetAllResultTask(this, values));
    }
}
