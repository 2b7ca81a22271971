package com.dralatec.traceback.ads;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.example.AttributionDemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbesDemoTmpTest {
    @Test
    public void run() throws Exception {
        ShadowChoreographer.setPaused(true);
        Activity activity = Robolectric.buildActivity(com.dralatec.traceback.example.ExampleActivity.class).setup().get();
        for (int i = 0; i < 100 && !DralatecTracebackImpl.getInstance().initialized; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        System.out.println("mainHandler looper ok: " + (MainThread.getMainHandler().getLooper() == Looper.getMainLooper()));
        AttributionDemo.run(activity);
        System.out.println("pref after: " + Clock.getPreferences(activity).getAll());
        System.out.println("main idle: " + shadowOf(Looper.getMainLooper()).isIdle());
    }
}
