/*
 * Lasting session manager listener that repeats AdLoadHandler's three updates on each response,
 * passing true to applySettings. It then restarts sending in ad config and flushes values the
 * remote loader holds pending.
 */
package com.dralatec.traceback.ads;

final class AdShowHandler implements ResponseListener {
    private InitTask owner;

    AdShowHandler(InitTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(SessionManager manager) {
        Checks.setSettings(manager.createParams());
        DralatecTracebackImpl.getConnectorManager(owner.tracker).setConfig(manager.getSessionId());
        DralatecTracebackImpl.getAdConfig(owner.tracker).applySettings(manager.getSnapshot(owner.tracker.getConsentFlag()), true);
        DralatecTracebackImpl.getAdConfig(owner.tracker).restartSending();
        DralatecTracebackImpl.getRemoteValueLoader(owner.tracker).flushPending();
    }
}
