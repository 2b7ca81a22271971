/*
 * Wraps a Runnable so it runs through SafeRunnable's safeRun; attachOverlay uses it to post a
 * failed overlay attach to the main looper.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class GuardedRunnable extends SafeRunnable {

    private TouchMonitor touchMonitor;
    private Runnable runnable;
    
    
    GuardedRunnable(TouchMonitor touchMonitor, Runnable runnable) {
        this.touchMonitor = touchMonitor;
        this.runnable = runnable;
    }
    
    @Override
    public final void safeRun() {
        runnable.run();
    }
}
