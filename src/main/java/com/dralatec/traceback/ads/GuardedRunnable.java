package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class GuardedRunnable extends SafeRunnable {

    private TouchMonitor outer;
    private Runnable runnable;
    
    
    GuardedRunnable(TouchMonitor outer, Runnable runnable) {
        this.outer = outer;
        this.runnable = runnable;
    }
    
    @Override
    public final void safeRun() {
        runnable.run();
    }
}
