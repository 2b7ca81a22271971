package com.dralatec.traceback.ads;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EvScratch {
    private void go(String name) throws Exception {
        AsyncStore store = new AsyncStore(RuntimeEnvironment.getApplication(), name, "");
        EventStore events = new EventStore(name, "ev-", store);
        events.saveEvent(new RequestEnvelope(new JSONObject().put("n", 1)), null);
        Thread.sleep(1000);
        System.out.println(name + " stored " + store.getAll("").size() + " thread alive " + AsyncStore.getHandler().getLooper().getThread().isAlive());
    }
    @Test
    public void a() throws Exception { go("a"); }
    @Test
    public void b() throws Exception { go("b"); }
}
