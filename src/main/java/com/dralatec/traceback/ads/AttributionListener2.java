package com.dralatec.traceback.ads;

import java.util.Map;

public interface AttributionListener2 {

    void report(String report, Map<String, String> map, String ADID);
}
