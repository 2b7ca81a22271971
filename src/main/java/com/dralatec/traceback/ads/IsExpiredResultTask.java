/*
 * Main-thread half of isExpiredAsync: delivers the boolean computed on the worker thread to the
 * BooleanCallback stored in the IsExpiredTask.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class IsExpiredResultTask extends SafeRunnable {
    private IsExpiredTask task;
    private boolean value;

    IsExpiredResultTask(IsExpiredTask task, boolean value) {
        this.task = task;
        this.value = value;
    }

    @Override
    public void safeRun() {
        this.task.callback.onResult(value);
    }
}
