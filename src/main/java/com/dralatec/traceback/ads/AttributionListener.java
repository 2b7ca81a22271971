/*
 * Callback receiving attribution data: its source, key-value data and an advertising id.
 */
package com.dralatec.traceback.ads;

import java.util.Map;

public interface AttributionListener {

    void report(String source, Map<String, String> map, String adid);
}
