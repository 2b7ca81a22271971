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

import static org.robolectric.Shadows.shadowOf;

/**
 * Cross-promotion ads (J7) and the app's AdListener (J9): sets an AdListener, reports a cross-promotion ad displayed,
 * clicked and closed, and prints the events the SDK's ad tracker sent and the listener's callbacks.
 */
public final class TrackingDemo {
    private TrackingDemo() {
    }

    public static void run(Activity activity) throws Exception {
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
        sdk.onCrossPromotionAdDisplayed(ad, Advertising.AdType.INTERSTITIAL, url);
        settle();
        System.out.println("TrackingDemo: onCrossPromotionAdClicked");
        sdk.onCrossPromotionAdClicked(ad, Advertising.AdType.INTERSTITIAL, url);
        settle();
        System.out.println("TrackingDemo: onCrossPromotionAdClosed");
        sdk.onCrossPromotionAdClosed(ad, Advertising.AdType.INTERSTITIAL, url);
        settle();
    }

    // Runs the main thread's due work and gives the connector thread time to send.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
