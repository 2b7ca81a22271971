package com.dralatec.traceback.ads;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.example.AttributionDemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbesDemoTmpTest {
    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(com.dralatec.traceback.example.ExampleActivity.class).setup().get();
        for (int i = 0; i < 100 && !DralatecTracebackImpl.getInstance().initialized; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(50); }
        System.out.println("init " + DralatecTracebackImpl.getInstance().initialized);
        AttributionDemo.run(activity);
    }
}
