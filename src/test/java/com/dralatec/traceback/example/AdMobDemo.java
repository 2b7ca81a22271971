package com.dralatec.traceback.example;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * J16: plays an AdMob ad and a rewarded video the way the AdMob SDK calls its listeners, through the integration's
 * wrappers (ForwardingAdListener, RewardListenerWrapper), and prints what reached the app's listeners and the
 * SDK's AdTracker. The SDK must be initialized (ExampleActivity).
 */
public final class AdMobDemo {
    private static final String PACKAGE = "com.dralatec.traceback.integrations.admob.";

    private AdMobDemo() {
    }

    public static void run(Activity activity) {
        System.out.println("== AdMob ads (J16)");
        try {
            Object integration = findIntegration();
            if (integration == null) {
                System.out.println("no AdMob integration was started");
                return;
            }
            ((ConnectorAdListener) integration).addEventExpander(new ConnectorEventExpander() {
                @Override
                public JSONObject getDataToExpand(String eventName, JSONObject eventData) {
                    System.out.println("AdTracker: event " + eventData);
                    return null;
                }
            });

            Constructor<?> forwarding = Class.forName(PACKAGE + "AdMobAdListenerBase$ForwardingAdListener")
                    .getDeclaredConstructor(Class.forName(PACKAGE + "AdMobAdListenerBase"), WebView.class,
                            JSONObject.class, AdListener.class, String.class, Advertising.AdType.class);
            forwarding.setAccessible(true);
            AdListener adListener = (AdListener) forwarding.newInstance(integration, new WebView(activity),
                    new JSONObject().put("ad_hash", "demo-ad").put("click_url", "https://example.com/click"),
                    new AdListener() {
                        @Override
                        public void onAdLeftApplication() {
                            System.out.println("app AdMob AdListener: onAdLeftApplication");
                        }

                        @Override
                        public void onAdClosed() {
                            System.out.println("app AdMob AdListener: onAdClosed");
                        }
                    }, "demo-unit", Advertising.AdType.INTERSTITIAL);
            System.out.println("AdMob SDK: interstitial loaded, opened, user leaves the app, closed");
            adListener.onAdLoaded();
            adListener.onAdOpened();
            adListener.onAdLeftApplication();
            adListener.onAdClosed();
            settle();

            Constructor<?> rewardWrapper = Class.forName(PACKAGE + "AdMobRewardedVideoIntegration$RewardListenerWrapper")
                    .getDeclaredConstructor(integration.getClass(), RewardedVideoAdListener.class);
            rewardWrapper.setAccessible(true);
            RewardedVideoAdListener rewardListener = (RewardedVideoAdListener) rewardWrapper.newInstance(integration,
                    new AppRewardListener());
            System.out.println("AdMob SDK: rewarded video opened, started, completed, rewarded 5 gems, closed");
            rewardListener.onRewardedVideoAdOpened();
            rewardListener.onRewardedVideoStarted();
            rewardListener.onRewardedVideoCompleted();
            rewardListener.onRewarded(new RewardItem() {
                @Override
                public int getAmount() {
                    return 5;
                }

                @Override
                public String getType() {
                    return "gems";
                }
            });
            rewardListener.onRewardedVideoAdClosed();
            settle();
        } catch (Exception e) {
            System.out.println("AdMob demo failed: " + e);
        }
    }

    // The AdMob integration the SDK's ConnectorManager started (found by the types of their fields).
    private static Object findIntegration() throws Exception {
        Object manager = valueOfType(DralatecTracebackImpl.getInstance(), "ConnectorManager");
        Object connectors = manager == null ? null : valueOfType(manager, "List");
        if (connectors == null) {
            return null;
        }
        for (Object connector : (List<?>) connectors) {
            if (connector.getClass().getName().equals(PACKAGE + "AdMobConnector")) {
                for (Object listener : (List<?>) valueOfType(connector, "List")) {
                    if (listener.getClass().getName().equals(PACKAGE + "AdMobRewardedVideoIntegration")) {
                        return listener;
                    }
                }
            }
        }
        return null;
    }

    private static Object valueOfType(Object object, String typeName) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getType().getSimpleName().equals(typeName)) {
                    field.setAccessible(true);
                    return field.get(object);
                }
            }
        }
        return null;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
    }

    private static final class AppRewardListener implements RewardedVideoAdListener {
        private static void print(String callback) {
            System.out.println("app RewardedVideoAdListener: " + callback);
        }

        @Override public void onRewardedVideoAdLoaded() { print("onRewardedVideoAdLoaded"); }
        @Override public void onRewardedVideoAdOpened() { print("onRewardedVideoAdOpened"); }
        @Override public void onRewardedVideoStarted() { print("onRewardedVideoStarted"); }
        @Override public void onRewardedVideoAdClosed() { print("onRewardedVideoAdClosed"); }
        @Override public void onRewarded(RewardItem reward) { print("onRewarded " + reward.getAmount() + " " + reward.getType()); }
        @Override public void onRewardedVideoAdLeftApplication() { print("onRewardedVideoAdLeftApplication"); }
        @Override public void onRewardedVideoAdFailedToLoad(int errorCode) { print("onRewardedVideoAdFailedToLoad " + errorCode); }
        @Override public void onRewardedVideoCompleted() { print("onRewardedVideoCompleted"); }
    }
}
