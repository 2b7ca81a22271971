/*
 * Lets a connector return extra JSON data for a named event before the event is sent.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Gives the data a connector adds to an event before it is sent.
 */
public interface ConnectorEventExpander {
    JSONObject getDataToExpand(String eventName, JSONObject eventData);
}
