/*
 * Callback carrying the SessionManager whose settings were just loaded or refreshed.
 */
package com.dralatec.traceback.ads;

/**
 * Told when the session settings held by a {@link SessionManager} are loaded or refreshed.
 */
public interface ResponseListener {
    void onResponse(SessionManager manager);
}
