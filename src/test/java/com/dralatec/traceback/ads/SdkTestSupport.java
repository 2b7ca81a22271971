package com.dralatec.traceback.ads;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK the way an app does, from a fresh singleton, for the tests of ad-SDK detection and attribution.
 */
final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /**
     * Initializes a fresh SDK with a user id and waits until its InitTask has finished on the worker thread;
     * {@code events} (may be null) receives every event AdConfig builds.
     */
    static DralatecTracebackImpl startSdk(boolean sendAttributionData, EventListener events) throws Exception {
        pauseFrames();
        setStatic(DralatecTracebackImpl.class, "instance", null);
        resetThreads();
        Application app = RuntimeEnvironment.getApplication();
        DralatecConfig config = new DralatecConfig.Builder().setUserId("test-user")
                .setSendAttributionData(sendAttributionData).build();
        DralatecTraceback.getInstance().initialize(app, "test-tenant", config);
        DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        long end = System.currentTimeMillis() + 10000;
        boolean listening = false;
        boolean done = false;
        while (!done) {
            // read first: InitTask may finish before the first look (a warm JVM), AdConfig is made by then
            done = sdk.initialized || System.currentTimeMillis() >= end;
            // the listener goes on AdConfig as soon as it is made, before the main looper runs its events
            AdConfig adConfig = DralatecTracebackImpl.getAdConfig(sdk);
            if (!listening && adConfig != null && events != null) {
                adConfig.setEventListener(events);
                listening = true;
            }
            if (!done) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        return sdk;
    }

    /**
     * The SDK keeps its thread handlers in statics, while Robolectric gives each test its own loopers: the SDK's
     * handlers are made again for the loopers of this test.
     */
    static void resetThreads() throws Exception {
        setStatic(MainThread.class, "mainHandler", new Handler(Looper.getMainLooper()));
        setStatic(MainThread.class, "workerHandler", null);
        setStatic(AsyncStore.class, "worker", null);
    }

    /** The SDK's frame loop re-posts itself every frame: frames wait for the clock instead of moving it. */
    static void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    /** Runs the main looper's due work, with pauses for the worker threads, a few times. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Like {@link #settle()}, until {@code done} holds (at most ten seconds). */
    static void settleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            settle();
        }
    }

    static void setField(Object target, String name, Object value) throws Exception {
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
        field.set(null, value);
    }
}
