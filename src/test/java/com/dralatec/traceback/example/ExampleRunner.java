package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.ads.DralatecTracebackImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;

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
        System.out.println("== start (J1, J2)");
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        System.out.println("SDK initialized: " + waitForInit());
        System.out.println("app: initialize a second time");
        DralatecTraceback.getInstance().initialize(activity, ExampleActivity.TENANT);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean waitForInit() throws Exception {
        Field initialized = DralatecTracebackImpl.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (!initialized.getBoolean(DralatecTracebackImpl.getInstance()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return initialized.getBoolean(DralatecTracebackImpl.getInstance());
    }
}
