/*
 * Reposts each JSON event from ad config as a local event on the tracker's context; InitTask
 * attaches it only when the consent flag is set.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;

class EventForwarder implements EventListener {
    private InitTask owner;

    EventForwarder(InitTask owner) {
        this.owner = owner;
    }

    @Override
    public void onEventReceived(JSONObject event) {
        LocalEventManager.post(DralatecTracebackImpl.getContext(owner.tracker), JsonKeys.LOCAL_EVENT, event);
    }
}
