/*
 * Extra names for the local broadcasts that carry local events.
 */
package com.dralatec.traceback.ads;

/**
 * Extras of the local broadcasts that carry local events: the event's JSON and its payloads' ids.
 */
public final class BroadcastKeys {
    public static final String EXTRA_JSON = "json";
    /**
     * Each payload's extra name is this prefix followed by its id.
     */
    public static final String EXTRA_PAYLOAD_PREFIX = "payload_";

    private BroadcastKeys() {
    }
}
