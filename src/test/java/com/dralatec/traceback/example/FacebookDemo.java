package com.dralatec.traceback.example;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.ads.ConnectorManager;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkActivity;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdListener;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook ads (J14): plays an interstitial, a banner and a native ad of the stand-in Audience Network SDK through
 * the hooks that SDK calls (the ad listeners the integrations put in place) and the local events the activity hook
 * and the web-view JS fire, and prints the events the ad tracker sent and the app listener's callbacks.
 */
public final class FacebookDemo {
    private static final String PACKAGE = "com.dralatec.traceback.integrations.facebook.";

    private FacebookDemo() {
    }

    public static void run(Activity activity) throws Exception {
        // The SDK's frame loop asks for a frame on every frame: frames run only when the clock is moved.
        ShadowChoreographer.setPaused(true);
        Field field = DralatecTracebackImpl.class.getDeclaredField("adController");
        field.setAccessible(true);
        ConnectorManager manager = (ConnectorManager) field.get(DralatecTracebackImpl.getInstance());
        DralatecConnector connector = null;
        for (Object each : (List<?>) read(manager, ConnectorManager.class, "connectors")) {
            if (each.getClass().getName().equals(PACKAGE + "FacebookConnector")) {
                connector = (DralatecConnector) each;
            }
        }
        if (connector == null) {
            System.out.println("FacebookDemo: no Facebook connector (SDK not started?)");
            return;
        }
        DralatecTraceback.getInstance().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String id, Advertising.AdType adType) {
                System.out.println("FacebookDemo AdListener: adDisplayed " + adType);
            }

            @Override
            public void adClosed(String id, Advertising.AdType adType) {
                System.out.println("FacebookDemo AdListener: adClosed " + adType);
            }
        });
        manager.getConnectors().addExpander((name, data) -> {
            System.out.println("FacebookDemo: ad tracker event " + data);
            return null;
        });

        System.out.println("FacebookDemo: interstitial: the SDK starts its activity (kind extra under the hidden key)");
        AdActivity adActivity = Robolectric.buildActivity(AdActivity.class,
                new Intent(activity, AdActivity.class).putExtra("", "")).setup().get();
        adActivity.ad = new InterstitialAd(adActivity, "demo-interstitial");
        ConnectorAdListener interstitials = listener(connector, "FacebookAdIntegration");
        fire(interstitials, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, "i1", null, adActivity);
        settle();
        com.facebook.ads.InterstitialAdListener sdkListener =
                (com.facebook.ads.InterstitialAdListener) read(adActivity.ad, InterstitialAd.class, "adListener");
        System.out.println("FacebookDemo: the SDK calls " + name(sdkListener) + ".onAdClicked and onInterstitialDismissed");
        if (sdkListener != null) {
            sdkListener.onAdClicked(adActivity.ad);
            sdkListener.onInterstitialDismissed(adActivity.ad);
        }
        settle();
        fire(interstitials, LocalEventConsts.EVENT_INTG_AD_CLOSED, "i1", null, adActivity);
        settle();

        System.out.println("FacebookDemo: banner: an AdView with its web view, displayed");
        AdView adView = new AdView(activity, "demo-banner");
        WebView webView = new WebView(activity);
        adView.addView(webView);
        fire(listener(connector, "FacebookBannerTracker"), LocalEventConsts.EVENT_INTG_AD_DISPLAYED, "b1", webView);
        settle();
        com.facebook.ads.AdListener bannerListener = (com.facebook.ads.AdListener) read(adView, AdView.class, "adListener");
        System.out.println("FacebookDemo: the SDK calls " + name(bannerListener) + ".onAdClicked");
        if (bannerListener != null) {
            bannerListener.onAdClicked(adView);
        }
        settle();

        System.out.println("FacebookDemo: native: the integration's wrapper set as the native ad's listener");
        ConnectorAdListener natives = listener(connector, "FacebookAdErrorListener");
        Constructor<?> wrap = Class.forName(PACKAGE + "FacebookAdErrorListener$NativeWrapper")
                .getDeclaredConstructor(natives.getClass(), NativeAdListener.class);
        wrap.setAccessible(true);
        NativeAdListener wrapper = (NativeAdListener) wrap.newInstance(natives, null);
        Ad nativeAd = new DemoNativeAd();
        System.out.println("FacebookDemo: the SDK calls onLoggingImpression twice, then onAdClicked");
        wrapper.onLoggingImpression(nativeAd);
        wrapper.onLoggingImpression(nativeAd);
        settle();
        wrapper.onAdClicked(nativeAd);
        settle();
    }

    /** The SDK's full-screen activity, holding the interstitial it shows. */
    public static class AdActivity extends AudienceNetworkActivity {
        InterstitialAd ad;
    }

    /** A native ad with its destination link. */
    static final class DemoNativeAd implements Ad {
        final Uri destination = Uri.parse("https://advertiser.example/app");

        @Override
        public String getPlacementId() {
            return "demo-native";
        }
    }

    private static String name(Object listener) {
        return listener == null ? "no listener" : listener.getClass().getSimpleName();
    }

    private static ConnectorAdListener listener(DralatecConnector connector, String simpleName) throws Exception {
        for (Object each : (List<?>) read(connector, DralatecConnector.class, "adListeners")) {
            if (each.getClass().getSimpleName().equals(simpleName)) {
                return (ConnectorAdListener) each;
            }
        }
        throw new IllegalStateException("no " + simpleName);
    }

    // Fires the integration's local event as the activity hook or the injected web-view JS does, with the ad's hash
    // and destination.
    private static void fire(ConnectorAdListener listener, String prefix, String adHash, Object... params)
            throws Exception {
        String key = null;
        Map<?, ?> events = (Map<?, ?>) read(listener, ConnectorAdListener.class, "registeredEvents");
        for (Object each : events.keySet()) {
            String name = (String) each;
            if (name.startsWith(prefix) && (key == null || name.length() < key.length())) {
                key = name;
            }
        }
        JSONObject json = new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash)
                .put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, "https://advertiser.example/" + adHash);
        ((LocalEvent) events.get(key)).onEvent(json, params);
    }

    private static Object read(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    // Runs the main thread's work, a frame at a time (a pending layout pass holds the main queue until its frame),
    // and gives the connector thread time to send.
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            Thread.sleep(50);
        }
    }
}
