/*
 * Callback that receives the user id once it is known.
 */
package com.dralatec.traceback;

/**
 * Receives the user id (advertising id or its fallback) once it is known.
 */
public interface UidReadyCallback {
    void onUidReady(String uid);
}
