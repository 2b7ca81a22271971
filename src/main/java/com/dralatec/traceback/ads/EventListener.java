/*
 * Callback with one method that receives each finished event object.
 */
package com.dralatec.traceback.ads;

import org.json.JSONObject;

/**
 * Receives each event the SDK's event engine ({@link AdConfig}) builds, on the main thread.
 */
public interface EventListener {
    void onEventReceived(JSONObject event);
}
