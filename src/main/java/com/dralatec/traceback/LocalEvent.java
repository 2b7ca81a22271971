/*
 * Base for handlers passed to LocalEventManager, which stores the receiver it builds on the
 * handler so that unregister can find it later.
 */
package com.dralatec.traceback;

import android.content.BroadcastReceiver;

import org.json.JSONObject;

/**
 * A local event handler: receives the event's JSON and its parameters.
 */
public abstract class LocalEvent {
    private BroadcastReceiver broadcastReceiver;

    public abstract void onEvent(JSONObject json, Object... params);

    /**
     * Reads a payload by position and returns null when the array is null or the index is out of
     * range, so handlers need no bounds checks; for example index 2 of a two-item array gives
     * null.
     */
    protected Object getParam(int index, Object[] params) {
        return params != null && index >= 0 && index < params.length ? params[index] : null;
    }

    public void setBroadcastReceiver(BroadcastReceiver broadcastReceiver) {
        this.broadcastReceiver = broadcastReceiver;
    }

    public BroadcastReceiver getBroadcastReceiver() {
        return broadcastReceiver;
    }
}
