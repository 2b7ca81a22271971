package com.dralatec.traceback.ads;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * StoredEvent object.
 */
public final class StoredEvent {

    private String json;
    private long timestamp;
    private Meta meta;

    /**
     * Constructor
     *
     * @param namespace  - Event data as a JSON string.
     * @param version - Event version.
     * @param eventName     - Event name.
     * @param timestamp - Timestamp of the event.
     */
    public StoredEvent(String namespace, int version, String eventName,
                       long timestamp) {
        this.json = namespace;
        this.timestamp = timestamp;
        this.meta = new Meta(version, eventName);
    }

    public final String getJson() {
        return this.json;
    }

    public final JSONObject getJsonObject() throws JSONException {
        if (!TextUtils.isEmpty(this.json)) {
            return new JSONObject(this.json);
        }

        return new JSONObject();
    }

    public final Meta getMeta() {
        return this.meta;
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    /**
     * StoredEvent metadata - keeps just the version and eventname.
     */
    public static final class Meta {
        private int version;
        private String name;

        public Meta(int v, String n) {
            this.version = v;
            this.name = n;
        }

        public final int getVersion() {
            return this.version;
        }

        public final String getName() {
            return this.name;
        }
    }
}
