/*
 * Holds a settings JSON payload and a ConfigStore reference, with every accessor synchronized on
 * the instance.
 */
package com.dralatec.traceback.ads;

import org.json.JSONObject;

/**
 * Base of the settings views: holds the settings payload and the remote config store.
 */
public class PayloadHolder {
    private JSONObject payload = new JSONObject();
    /**
     * Null until setConfig is called.
     */
    private ConfigStore config;

    public synchronized void setPayload(JSONObject payload) {
        // Null becomes an empty object, so getPayload never returns null; callers get the stored
        // object itself.
        this.payload = payload != null ? payload : new JSONObject();
    }

    public synchronized JSONObject getPayload() {
        return payload;
    }

    public synchronized ConfigStore getConfig() {
        return config;
    }

    public synchronized void setConfig(ConfigStore config) {
        this.config = config;
    }
}
