/*
 * Runs once when the session manager answers the queued load request: it updates the shared check
 * settings, the connector manager's session id and ad config from a consent-filtered snapshot,
 * passing false where AdShowHandler passes true.
 */
package com.dralatec.traceback.ads;

final class AdLoadHandler implements ResponseListener {
    private InitTask owner;

    AdLoadHandler(InitTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(SessionManager manager) {
        Checks.setSettings(manager.createParams());
        DralatecTracebackImpl.getConnectorManager(owner.tracker).setConfig(manager.getSessionId());
        DralatecTracebackImpl.getAdConfig(owner.tracker).applySettings(manager.getSnapshot(owner.tracker.getConsentFlag()), false);
    }
}
