/*
 * Main-thread half of getAllAsync: delivers the map read on the worker thread to the MapCallback
 * held by the GetAllTask, including a null result unchanged.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;

final class GetAllResultTask extends SafeRunnable {
    private GetAllTask task;
    private HashMap value;

    GetAllResultTask(GetAllTask task, HashMap values) {
        this.task = task;
        this.value = values;
    }

    @Override
    public void safeRun() {
        task.callback.onResult(value);
    }
}
