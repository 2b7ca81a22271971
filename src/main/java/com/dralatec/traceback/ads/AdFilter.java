/*
 * Single-method predicate that decides whether to keep an event built from an ad config.
 */
package com.dralatec.traceback.ads;

import org.json.JSONObject;

/**
 * Tells whether an ad activity's event, built from its ad config, is taken.
 */
public interface AdFilter {
    boolean take(JSONObject config, JSONObject eventJson);
}
