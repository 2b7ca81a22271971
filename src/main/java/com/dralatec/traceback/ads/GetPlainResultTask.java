/*
 * Main-thread half of getPlainAsync: passes the string read on the worker thread, null when
 * absent, to the GetPlainTask's StringCallback.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class GetPlainResultTask extends SafeRunnable {
    private GetPlainTask task;
    private String value;

    GetPlainResultTask(GetPlainTask task, String value) {
        this.task = task;
        this.value = value;
    }

    @Override
    public void safeRun() {
        task.callback.onResult(value);
    }
}
