/*
 * Runs ExampleActivity's lifecycle in Robolectric and reports by printing; it asserts nothing.
 * Robolectric's log goes to standard output and the activity is created. The runner then polls the
 * SDK's private initialized flag and counts stored events three times: after startup, after
 * playSession and after destroy. Before each count, settle drains the main looper and waits on the
 * SDK's store handler and worker so their queued work has run.
 */
package com.dralatec.traceback.example;

import android.os.Looper;

import com.dralatec.keeva.Keeva;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.ads.AsyncStore;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.dralatec.traceback.ads.MainThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts {@link ExampleActivity} under Robolectric and prints what the SDK did: its log lines, the app's listener
 * callbacks and how many events it stored. It asserts nothing; the README runs it with -Dtest=ExampleRunner.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        // the SDK's frame loop posts a frame callback on every frame: frames advance only with the clock
        ShadowChoreographer.setPaused(true);
        // setup() takes the activity through create, start and resume, so onCreate's calls have
        // been made when this returns; the SDK's start may still be running, hence waitForInit.
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        System.out.println("SDK initialized: " + waitForInit());
        settle();
        // the SDK's main store is named after its package
        Keeva store = new Keeva(controller.get(), DralatecTraceback.class.getPackage().getName(), "");
        System.out.println("events stored after the start: " + countEvents(store));
        controller.get().playSession();
        settle();
        System.out.println("events stored after the app's calls: " + countEvents(store));
        controller.pause().stop().destroy();
        settle();
        System.out.println("events stored after shutdown: " + countEvents(store));
    }

    /** Runs what is due on the main looper, the SDK's worker and its store, a few rounds. */
    private static void settle() throws InterruptedException {
        // Each round advances the main looper by 100 ms, then posts a latch to the store handler
        // and one to the worker; a latch runs only after the work queued before it. A 5 s timeout
        // is not checked, so a stuck queue only slows the round.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            CountDownLatch store = new CountDownLatch(1);
            AsyncStore.getHandler().post(store::countDown);
            CountDownLatch worker = new CountDownLatch(1);
            MainThread.postToWorker(worker::countDown);
            store.await(5, TimeUnit.SECONDS);
            worker.await(5, TimeUnit.SECONDS);
            Thread.sleep(50);
        }
    }

    /**
     * Reads the impl's private initialized field by reflection, settling between reads, for at
     * most 10 s. It returns the final value, so false means the SDK did not finish in time, and
     * the run goes on anyway.
     */
    private static boolean waitForInit() throws Exception {
        Field initialized = DralatecTracebackImpl.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        long end = System.currentTimeMillis() + 10000;
        while (!initialized.getBoolean(DralatecTracebackImpl.getInstance()) && System.currentTimeMillis() < end) {
            settle();
        }
        return initialized.getBoolean(DralatecTracebackImpl.getInstance());
    }

    // the stored events are the JSON envelopes among the store's values
    private static int countEvents(Keeva store) {
        // Only values starting with an opening brace are counted, so the store's other entries are
        // not taken as events.
        int count = 0;
        for (String value : store.getForNonEncryptedQuery("").values()) {
            if (value.startsWith("{")) {
                count++;
            }
        }
        return count;
    }
}
