package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Looper;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.ads.AdTracker;
import com.dralatec.traceback.ads.ConnectorManager;
import com.dralatec.traceback.ads.DralatecTracebackImpl;

import org.json.JSONObject;

import java.lang.reflect.Field;

import org.robolectric.shadows.ShadowChoreographer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Cross-promotion ads (J7) and the app's AdListener (J9): sets an AdListener, reports a cross-promotion ad displayed,
 * clicked and closed, and prints the events the SDK's ad tracker sent and the listener's callbacks.
 */
public final class TrackingDemo {
    private TrackingDemo() {
    }

    public static void run(Activity activity) throws Exception {
        // The SDK's frame loop re-posts itself every frame: frames must follow the test clock, or idling never ends.
        ShadowChoreographer.setPaused(true);
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        System.out.println("TrackingDemo: setAdListener (a started SDK keeps the listener set before initialize)");
        sdk.setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String id, Advertising.AdType adType) {
                System.out.println("TrackingDemo AdListener: adDisplayed " + id + " " + adType);
            }

            @Override
            public void adClosed(String id, Advertising.AdType adType) {
                System.out.println("TrackingDemo AdListener: adClosed " + id + " " + adType);
            }
        });

        Field field = DralatecTracebackImpl.class.getDeclaredField("adController");
        field.setAccessible(true);
        ConnectorManager connectors = (ConnectorManager) field.get(DralatecTracebackImpl.getInstance());
        if (connectors == null) {
            System.out.println("TrackingDemo: the SDK is not started, no ad tracker");
            return;
        }
        AdTracker tracker = connectors.getConnectors();
        tracker.addExpander(new ConnectorEventExpander() {
            @Override
            public JSONObject getDataToExpand(String eventName, JSONObject eventData) {
                System.out.println("TrackingDemo: ad tracker event '" + eventName + "' " + eventData);
                return null;
            }
        });

        Object ad = new Object();
        String url = "market://details?id=com.example.othergame";
        System.out.println("TrackingDemo: onCrossPromotionAdDisplayed");
        try {
            sdk.onCrossPromotionAdDisplayed(ad, Advertising.AdType.INTERSTITIAL, url);
        } catch (RuntimeException e) {
            System.out.println("TrackingDemo: the call failed: " + e);
        }
        settle();
        System.out.println("TrackingDemo: onCrossPromotionAdClicked");
        try {
            sdk.onCrossPromotionAdClicked(ad, Advertising.AdType.INTERSTITIAL, url);
        } catch (RuntimeException e) {
            System.out.println("TrackingDemo: the call failed: " + e);
        }
        settle();
        System.out.println("TrackingDemo: onCrossPromotionAdClosed");
        try {
            sdk.onCrossPromotionAdClosed(ad, Advertising.AdType.INTERSTITIAL, url);
        } catch (RuntimeException e) {
            System.out.println("TrackingDemo: the call failed: " + e);
        }
        settle();
    }

    // Runs the main thread's due work and gives the connector thread time to send.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(50);
        }
    }
}
