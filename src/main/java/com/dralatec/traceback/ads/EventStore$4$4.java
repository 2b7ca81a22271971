package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;

final class EventStore$4$4 extends SafeRunnable {
    private EventStore$4 owner;

    EventStore$4$4(EventStore$4 owner){
        this.owner=owner;
    }

    @Override
    public final void safeRun() {
        this.owner.callback.onLoaded(new ArrayList());
    }
}
