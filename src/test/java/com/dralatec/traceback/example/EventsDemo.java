package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.keeva.Keeva;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ads.AsyncStore;
import com.dralatec.traceback.ads.MainThread;

import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's event calls after initialize (user id, extra id twice, tags, purchase, shutdown, a call after it),
 * printing what each call left in the SDK's store.
 */
public final class EventsDemo {
    private static Map<String, String> seen = new HashMap<String, String>();

    private EventsDemo() {
    }

    public static void run(Activity activity) {
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        // the SDK's main store is named after its package
        Keeva store = new Keeva(activity, DralatecTraceback.class.getPackage().getName(), "");
        seen = new HashMap<String, String>(store.getForNonEncryptedQuery(""));
        System.out.println("== events (J3-J6, J10, J17): " + seen.size() + " entries in the store after initialize");

        System.out.println("app: changeUserId(\"events-user\")");
        sdk.changeUserId("events-user");
        printNew(store);
        System.out.println("app: changeUserId(\"\")");
        sdk.changeUserId("");
        printNew(store);
        System.out.println("app: addExtraUserId(\"extra-1\")");
        sdk.addExtraUserId("extra-1");
        printNew(store);
        System.out.println("app: addExtraUserId(\"extra-1\") again");
        sdk.addExtraUserId("extra-1");
        printNew(store);
        System.out.println("app: addTags([vip, a tag of 60 chars])");
        sdk.addTags(Arrays.asList("vip", "012345678901234567890123456789012345678901234567890123456789"));
        printNew(store);
        System.out.println("app: removeTags([vip])");
        sdk.removeTags(Arrays.asList("vip"));
        printNew(store);
        System.out.println("app: onInAppPurchaseCompleted(\"coins\", 4.99, \"EUR\")");
        sdk.onInAppPurchaseCompleted("coins", 4.99, "EUR");
        printNew(store);

        System.out.println("(the send interval passes: the queued events go out as one batch)");
        boolean debug = LogUtils.logDebug;
        LogUtils.logDebug = true;
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        settle();
        LogUtils.logDebug = debug;
        System.out.println("  (the batch goes to CacheManager with the events URL, whose hidden path and base read \"\":"
                + " CacheManager refuses the empty URL before any request, so the events stay queued and stored)");
        printNew(store);

        System.out.println("app: shutdown()");
        sdk.shutdown();
        printNew(store);
        System.out.println("app: addTags([late]) after shutdown");
        sdk.addTags(Arrays.asList("late"));
        printNew(store);
        System.out.println("events in the store now: " + countEvents(store));
    }

    private static void printNew(Keeva store) {
        settle();
        Map<String, String> now = store.getForNonEncryptedQuery("");
        int added = 0;
        for (Map.Entry<String, String> entry : now.entrySet()) {
            if (!seen.containsKey(entry.getKey())) {
                System.out.println("  store + [" + entry.getKey() + "] = " + entry.getValue());
                added++;
            }
        }
        if (added == 0) {
            System.out.println("  (nothing new in the store)");
        }
        seen = new HashMap<String, String>(now);
    }

    // the stored events are the JSON envelopes among the store's values
    private static int countEvents(Keeva store) {
        int count = 0;
        for (String value : store.getForNonEncryptedQuery("").values()) {
            if (value.startsWith("{")) {
                count++;
            }
        }
        return count;
    }

    private static void settle() {
        // frames only when the clock moves on: the ad-tracking frame loop would otherwise keep the looper busy
        ShadowChoreographer.setPaused(true);
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            final CountDownLatch store = new CountDownLatch(1);
            AsyncStore.getHandler().post(store::countDown);
            final CountDownLatch worker = new CountDownLatch(1);
            MainThread.postToWorker(worker::countDown);
            try {
                store.await(5, TimeUnit.SECONDS);
                worker.await(5, TimeUnit.SECONDS);
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
