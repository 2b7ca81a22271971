package com.dralatec.traceback.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.WebViewClientWrapper;
import com.dralatec.traceback.ads.ConnectorManager;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.mopub.common.AdReport;
import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.MraidController;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ClickInterface;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeClickHandler;
import com.mopub.nativeads.TBNativeAdViewHelper;
import com.mopub.network.AdResponse;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * J15: plays a MoPub banner, an MRAID interstitial, a rewarded VAST video and a native ad of the stand-in MoPub SDK
 * through the hooks the SDK's MoPub connector set, and prints the events that reach the AdTracker (the app's
 * AdListener prints its own callbacks).
 */
public final class MoPubDemo {

    private MoPubDemo() {
    }

    public static void run(Activity activity) {
        System.out.println("== MoPub ads (J15)");
        try {
            play(activity);
        } catch (Exception e) {
            System.out.println("MoPub demo stopped: " + e);
        }
    }

    private static void play(Activity activity) throws Exception {
        ShadowChoreographer.setPaused(true);
        ConnectorManager manager = (ConnectorManager) read(DralatecTracebackImpl.getInstance(), "adController");
        DralatecConnector connector = null;
        for (Object each : (List<?>) read(manager, "connectors")) {
            if (each.getClass().getSimpleName().equals("MoPubConnector")) {
                connector = (DralatecConnector) each;
            }
        }
        if (connector == null) {
            System.out.println("no MoPub connector");
            return;
        }
        manager.getConnectors().addExpander((name, data) -> {
            System.out.println("AdTracker event: " + data);
            return null;
        });

        System.out.println("-- banner: display, click");
        ConnectorAdListener banner = listener(connector, "MoPubBannerIntegration");
        HtmlBannerWebView bannerView = new HtmlBannerWebView(activity, report("banner-unit"));
        fire(banner, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, bannerView);
        touch(bannerView);
        fire(banner, LocalEventConsts.EVENT_INTG_AD_CLICKED, bannerView);

        System.out.println("-- MRAID interstitial: display, click, close");
        ConnectorAdListener interstitial = listener(connector, "MoPubActivityIntegration");
        MraidActivity mraidActivity = Robolectric.buildActivity(MraidActivity.class).setup().get();
        Field controller = MraidActivity.class.getDeclaredField("mMraidController");
        controller.setAccessible(true);
        controller.set(mraidActivity, new MraidController(activity, report("interstitial-unit")));
        fire(interstitial, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, null, mraidActivity);
        MraidBridge bridge = new MraidBridge(report("interstitial-unit"));
        MraidBridge.MraidWebView mraidView = new MraidBridge.MraidWebView(mraidActivity);
        bridge.attachView(mraidView);
        touch(mraidView);
        fire(interstitial, LocalEventConsts.EVENT_INTG_AD_CLICKED, mraidView,
                (WebViewClientWrapper) mraidView::getWebViewClient);
        fire(interstitial, LocalEventConsts.EVENT_INTG_AD_CLOSED, null, mraidActivity);

        System.out.println("-- rewarded VAST video: display, video complete, close");
        ConnectorAdListener rewarded = listener(connector, "RewardedVideoIntegration");
        VastVideoConfig config = new VastVideoConfig();
        config.setDspCreativeId("creative-1");
        config.setClickThroughUrl("https://advertiser.example/landing");
        config.addImpressionTrackers(Collections.singletonList(new VastTracker("https://tracker.example/imp")));
        config.setIsRewardedVideo(true);
        // The SDK reads the config under the player's extra key, a hidden string that reads "" here.
        Intent intent = new Intent(activity, MraidVideoPlayerActivity.class).putExtra("", config);
        MraidVideoPlayerActivity player = Robolectric.buildActivity(MraidVideoPlayerActivity.class, intent).setup().get();
        fire(rewarded, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, null, player);
        ((BroadcastReceiver) read(rewarded, "videoPlayerReceiver")).onReceive(activity, new Intent());
        pump();
        fire(rewarded, LocalEventConsts.EVENT_INTG_AD_CLOSED, null, player);

        System.out.println("-- native ad: impression, click");
        DemoNativeAd nativeAd = new DemoNativeAd();
        FrameLayout adView = new FrameLayout(activity);
        new NativeClickHandler().setOnClickListener(adView, nativeAd);
        nativeAdMap().put(adView, new NativeAd(activity, new MoPubStaticNativeAdRenderer(), "native-unit", nativeAd));
        pump();
        nativeAd.impress();
        pump();
        adView.performClick();
        pump();
    }

    /** A network's static native ad: it reports its impression and the clicks on its view. */
    static final class DemoNativeAd extends BaseNativeAd implements ClickInterface {
        void impress() {
            notifyAdImpressed();
        }

        @Override
        public void handleClick(View view) {
            notifyAdClicked();
        }
    }

    private static AdReport report(String adUnitId) {
        return new AdReport(new AdResponse.Builder().setAdUnitId(adUnitId).setNetworkType("html").build());
    }

    private static ConnectorAdListener listener(DralatecConnector connector, String name) throws Exception {
        Field field = DralatecConnector.class.getDeclaredField("adListeners");
        field.setAccessible(true);
        for (Object each : (List<?>) field.get(connector)) {
            if (each.getClass().getSimpleName().equals(name)) {
                return (ConnectorAdListener) each;
            }
        }
        throw new IllegalStateException(name);
    }

    /** Fires an integration's local event as the web-view JS or the activity hook does, and lets it run. */
    private static void fire(ConnectorAdListener listener, String prefix, Object... params) throws Exception {
        Field field = ConnectorAdListener.class.getDeclaredField("registeredEvents");
        field.setAccessible(true);
        Map<?, ?> events = (Map<?, ?>) field.get(listener);
        String key = null;
        for (Object each : events.keySet()) {
            if (((String) each).startsWith(prefix) && (key == null || ((String) each).length() < key.length())) {
                key = (String) each;
            }
        }
        ((LocalEvent) events.get(key)).onEvent(new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_HASH, "demo"), params);
        pump();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @SuppressWarnings("unchecked")
    private static Map<View, NativeAd> nativeAdMap() throws Exception {
        for (Field field : TBNativeAdViewHelper.ˏ().getDeclaredFields()) {
            if (Map.class.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return (Map<View, NativeAd>) field.get(null);
            }
        }
        throw new IllegalStateException("no ad map");
    }

    private static void pump() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    private static Object read(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
