/*
 * Callback for a later-fetched value, given with the value it replaces.
 */
package com.dralatec.traceback;

/**
 * Receives a value fetched later, with the value it replaces.
 */
public interface OnValueReceivedListener {
    void onValueReceived(String oldValue, String newValue);
}
