package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.ads.DralatecTracebackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts {@link ExampleActivity} under Robolectric and prints what the SDK did: its log lines, the app's listener
 * callbacks and what the demos print. It asserts nothing; the README runs it with -Dtest=ExampleRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // the SDK's frame loop posts a frame callback on every frame: frames advance only with the clock
        ShadowChoreographer.setPaused(true);
        System.out.println("== start (J1, J2)");
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        System.out.println("SDK initialized: " + waitForInit());
        System.out.println("app: initialize a second time");
        DralatecTraceback.getInstance().initialize(activity, ExampleActivity.TENANT);
        settle();
        System.out.println("== ad tracking, cross-promotion, app AdListener (J7, J9, J11)");
        TrackingDemo.run(activity);
        System.out.println("== Facebook ads (J14)");
        FacebookDemo.run(activity);
        System.out.println("== MoPub ads (J15)");
        MoPubDemo.run(activity);
        System.out.println("== AdMob ads (J16)");
        AdMobDemo.run(activity);
        System.out.println("== ad SDK detection and attribution (J12, J13)");
        AttributionDemo.run(activity);
        System.out.println("== the app's event calls, then shutdown (J3-J6, J8, J10, J17-J19)");
        EventsDemo.run(activity);
        settle();
    }

    /** Lets the main looper run what is due; the SDK's frame loop keeps it from ever being idle. */
    static void settle() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    static boolean waitForInit() throws Exception {
        Field initialized = DralatecTracebackImpl.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (!initialized.getBoolean(DralatecTracebackImpl.getInstance()) && System.currentTimeMillis() < end) {
            settle();
        }
        return initialized.getBoolean(DralatecTracebackImpl.getInstance());
    }
}
