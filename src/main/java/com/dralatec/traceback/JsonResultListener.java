/*
 * Callback that receives a single JSON object result.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Receives a JSON result.
 */
public interface JsonResultListener {
    void onResult(JSONObject result);
}
