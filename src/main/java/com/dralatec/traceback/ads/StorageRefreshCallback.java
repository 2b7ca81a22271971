/*
 * Cache callback that passes every loaded value, one call per entry, to the tracker's onAdRemoved.
 */
package com.dralatec.traceback.ads;

import org.json.JSONObject;

import java.util.Map;

/**
 * Hands each stored ad whose advertised app is now installed to {@link AdTracker#onAdRemoved}.
 */
final class StorageRefreshCallback implements ExpiringCache.Callback {
    private final AdTracker tracker;

    StorageRefreshCallback(AdTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onLoaded(Map<String, JSONObject> values) {
        // No entry is filtered here, and an empty map makes no calls.
        for (JSONObject value : values.values()) {
            tracker.onAdRemoved(value);
        }
    }
}
