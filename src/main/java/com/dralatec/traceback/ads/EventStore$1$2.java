package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

final class EventStore$1$2 extends SafeRunnable {
    private EventStore$1 owner;
    private int count;

    EventStore$1$2(EventStore$1 owner, int count){
        this.owner=owner;
        this.count=count;
    }

    @Override
    public final void safeRun() {
        this.owner.callback.onCounted(this.count);
    }
}
