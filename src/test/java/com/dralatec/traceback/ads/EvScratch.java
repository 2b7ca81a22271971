package com.dralatec.traceback.ads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EvScratch {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        DralatecTracebackImpl sdk = SdkTestSupport.startSdk(false, null);
        System.out.println("INIT " + sdk.initialized);
        SdkTestSupport.settle();
        sdk.addTags(java.util.Arrays.asList("vip"));
        Thread.sleep(1500);
        SdkTestSupport.settle();
        System.out.println("STORE " + DralatecTracebackImpl.getAsyncStore(sdk).getAll(""));
        System.out.println("QUEUE " + SdkTestSupport.getField(DralatecTracebackImpl.getAdConfig(sdk), "queue"));
    }
}
