/*
 * Settings holder that also makes one UniqueId on first request and returns that same id for the
 * life of the instance.
 */
package com.dralatec.traceback.ads;

/**
 * Holds the id of the running session: one {@link UniqueId} per start of the SDK.
 */
public final class SessionIdProvider extends PayloadHolder {
    private UniqueId session;

    public SessionIdProvider(ConfigStore configStore) {
        setConfig(configStore);
    }

    /** The session id, made at the first call. */
    public synchronized UniqueId getSessionId() {
        // Synchronized, so two first calls on different threads cannot make two different ids.
        if (session == null) {
            session = new UniqueId();
        }
        return session;
    }
}
