package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

import java.util.List;

final class EventStore$4$2 extends SafeRunnable {
    private EventStore$4 owner;
    private List loaded;

    EventStore$4$2(EventStore$4 owner, List loaded){
        this.owner=owner;
        this.loaded=loaded;
    }

    @Override
    public final void safeRun() {
        this.owner.callback.onLoaded(loaded);
    }
}
