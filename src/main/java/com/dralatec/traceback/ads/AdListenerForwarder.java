/*
 * Relays ad display and close events from the connector manager to whatever listener the tracker
 * holds at the time of each event, reaching the tracker through the owning init task.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;

final class AdListenerForwarder implements AdListener {
    private InitTask owner;

    AdListenerForwarder(InitTask owner) {
        this.owner = owner;
    }

    @Override
    public final void adDisplayed(String promotionId, Advertising.AdType adType) {
        // The listener is looked up on every call, so one set later is picked up, and a null
        // listener drops the event.
        if (DralatecTracebackImpl.getListener(owner.tracker) != null) {
            DralatecTracebackImpl.getListener(owner.tracker).adDisplayed(promotionId, adType);
        }
    }

    @Override
    public final void adClosed(String promotionId, Advertising.AdType adType) {
        if (DralatecTracebackImpl.getListener(owner.tracker) != null) {
            DralatecTracebackImpl.getListener(owner.tracker).adClosed(promotionId, adType);
        }
    }
}
