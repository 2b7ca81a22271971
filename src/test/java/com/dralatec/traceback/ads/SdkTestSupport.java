/*
 * Starts the SDK from a clean state under Robolectric and then pushes its queued work through.
 * startSdk clears the singleton and the SDK's static thread handlers, initializes, and polls until
 * the worker's InitTask has set initialized. Afterwards drain and settle idle the main looper and
 * post marker tasks to each SDK thread, so a test's assertions see the effects of work that was
 * already queued. The reflective field helpers reach the private and static state that tests must
 * reset or read.
 */
package com.dralatec.traceback.ads;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK the way an app does, from a fresh singleton, for the tests of ad-SDK detection and attribution.
 */
final class SdkTestSupport {

    /**
     * Holds only static helpers; no instance is made.
     */
    private SdkTestSupport() {
    }

    /**
     * Initializes a fresh SDK with a user id and waits until its InitTask has finished on the worker thread;
     * {@code events} (may be null) receives every event AdConfig builds. With a listener the SDK starts in debug
     * mode, where every error report is sent (else a random sample is), so that a start's events are the same each run.
     */
    static DralatecTracebackImpl startSdk(boolean sendAttributionData, EventListener events) throws Exception {
        // Frames are paused before anything else, so the frame loop cannot keep re-posting work
        // while the main looper is idled later.
        pauseFrames();
        // With the singleton cleared, getInstance below builds a new SDK, so no state from an
        // earlier test carries over.
        setStatic(DralatecTracebackImpl.class, "instance", null);
        resetThreads();
        Application app = RuntimeEnvironment.getApplication();
        DralatecConfig config = new DralatecConfig.Builder().setUserId("test-user")
                .setSendAttributionData(sendAttributionData).build();
        DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        // The flag is set before initialize, so the start reads it; it is on only when a listener
        // was given.
        sdk.setConsentFlag(events != null);
        DralatecTraceback.getInstance().initialize(app, "test-tenant", config);
        // AdConfig hands each event on from the main looper, which runs only when a test idles it: it is left
        // alone until InitTask has ended, so the listener is on before any event of this start is handed on
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for at most ten seconds; on timeout it returns an SDK that is not
        // initialized and leaves the verdict to the caller's assertions.
        while (!sdk.initialized && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        if (events != null) {
            DralatecTracebackImpl.getAdConfig(sdk).setEventListener(events);
        }
        return sdk;
    }

    /**
     * Runs the work left on the main looper and on the SDK's worker, store, event-builder and connector threads,
     * a few rounds, so that each event the SDK has begun to build has reached AdConfig.
     */
    static void drain(DralatecTracebackImpl sdk) throws Exception {
        // Four rounds, because work run on one thread can post more to another; a chain such as
        // main, then builder, then connector, then back to main needs more than one pass.
        for (int round = 0; round < 4; round++) {
            // The main looper goes first, because its work may post to the other threads.
            shadowOf(Looper.getMainLooper()).idle();
            List<Handler> handlers = new ArrayList<Handler>();
            handlers.add(AsyncStore.getHandler());
            // While there is no SDK or no AdConfig yet, only the store's handler and the worker
            // are flushed.
            AdConfig engine = sdk != null ? DralatecTracebackImpl.getAdConfig(sdk) : null;
            if (engine != null) {
                // The event builder's handler is read through AdConfig's private builder field and
                // that object's private handler field.
                handlers.add((Handler) getField(getField(engine, "builder"), "handler"));
                handlers.add(DralatecTracebackImpl.getConnectorManager(sdk).getAgent().getConnectorHandler());
            }
            for (Handler handler : handlers) {
                final CountDownLatch done = new CountDownLatch(1);
                // A handler runs its queue in order, so when this marker counts down, everything
                // posted before it has run; post returns false when the looper is quitting, and
                // then nothing is awaited.
                if (handler.post(done::countDown)) {
                    // The result of await is ignored: a stuck thread costs five seconds here and
                    // does not fail the test.
                    done.await(5, TimeUnit.SECONDS);
                }
            }
            final CountDownLatch worker = new CountDownLatch(1);
            // The worker is flushed the same way, through MainThread rather than a Handler taken
            // from this list.
            MainThread.postToWorker(worker::countDown);
            worker.await(5, TimeUnit.SECONDS);
        }
        // A last idle picks up callbacks that the other threads posted back to the main looper
        // during the final round.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The SDK keeps its thread handlers in statics, while Robolectric gives each test its own loopers: the SDK's
     * handlers are made again for the loopers of this test.
     */
    static void resetThreads() throws Exception {
        // The handlers are static while Robolectric gives each test new loopers, so the main
        // handler is bound again to this test's main looper and the other two are cleared, leaving
        // no handler of an earlier test in use.
        setStatic(MainThread.class, "mainHandler", new Handler(Looper.getMainLooper()));
        setStatic(MainThread.class, "workerHandler", null);
        setStatic(AsyncStore.class, "worker", null);
    }

    /** The SDK's frame loop re-posts itself every frame: frames wait for the clock instead of moving it. */
    static void pauseFrames() {
        // While paused, frames run only as the clock is advanced, for example by idleFor.
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper's due work, with pauses for the worker threads, a few times. */
    static void settle() throws InterruptedException {
        // Ten rounds of idle, each followed by a 30 ms sleep, give other threads about 300 ms of
        // real time to post back.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Like {@link #settle()}, until {@code done} holds (at most ten seconds). */
    static void settleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // done is checked before each settle, so a condition that already holds costs no wait;
        // after ten seconds the method returns without failing, and the caller must assert.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    static void setField(Object target, String name, Object value) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException; getField works the same way.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    static Object getField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The null receiver is what marks the field as static; a static final field throws
        // IllegalAccessException here even after setAccessible.
        field.set(null, value);
    }
}
