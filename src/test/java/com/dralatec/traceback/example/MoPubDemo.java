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
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.ads.ConnectorManager;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.mopub.common.*;
import com.mopub.mobileads.*;
import com.mopub.mraid.*;
import com.mopub.nativeads.*;
import com.mopub.network.*;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static com.dralatec.traceback.LocalEventConsts.*;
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

    @SuppressWarnings("unchecked")
    private static void play(Activity activity) throws Exception {
        // The SDK's frame loop asks for a frame on every frame: frames run only as the clock moves (pump).
        ShadowChoreographer.setPaused(true);
        ConnectorManager manager = (ConnectorManager) read(DralatecTracebackImpl.getInstance(), "adController");
        Object connector = ((List<?>) read(manager, "connectors")).stream()
                .filter(each -> each.getClass().getSimpleName().equals("MoPubConnector")).findFirst().get();
        manager.getConnectors().addExpander((name, data) -> {
            System.out.println("AdTracker event: " + data);
            return null;
        });

        System.out.println("-- banner: display, click");
        ConnectorAdListener banner = listener(connector, "MoPubBannerIntegration");
        HtmlBannerWebView bannerView = new HtmlBannerWebView(activity, report("banner-unit"));
        fire(banner, EVENT_INTG_AD_DISPLAYED, bannerView);
        touch(bannerView);
        fire(banner, EVENT_INTG_AD_CLICKED, bannerView);

        System.out.println("-- MRAID interstitial: display, close");
        ConnectorAdListener interstitial = listener(connector, "MoPubActivityIntegration");
        MraidActivity mraidActivity = Robolectric.buildActivity(MraidActivity.class).setup().get();
        Field controller = MraidActivity.class.getDeclaredField("mMraidController");
        controller.setAccessible(true);
        controller.set(mraidActivity, new MraidController(activity, report("interstitial-unit")));
        fire(interstitial, EVENT_INTG_AD_DISPLAYED, null, mraidActivity);
        fire(interstitial, EVENT_INTG_AD_CLOSED, null, mraidActivity);

        System.out.println("-- rewarded VAST video: display, video complete, close");
        ConnectorAdListener rewarded = listener(connector, "RewardedVideoIntegration");
        VastVideoConfig config = new VastVideoConfig();
        config.setDspCreativeId("creative-1");
        config.setIsRewardedVideo(true);
        // The SDK reads the config under the player's extra key, a hidden string that reads "" here.
        Intent intent = new Intent(activity, MraidVideoPlayerActivity.class).putExtra("", config);
        MraidVideoPlayerActivity player = Robolectric.buildActivity(MraidVideoPlayerActivity.class, intent).setup().get();
        fire(rewarded, EVENT_INTG_AD_DISPLAYED, null, player);
        // MoPub's player broadcasts the video's completion to the receiver the SDK registered for it.
        for (int i = 0; i < 50 && read(rewarded, "videoPlayerReceiver") == null; i++) {
            pump();
        }
        ((BroadcastReceiver) read(rewarded, "videoPlayerReceiver")).onReceive(activity, new Intent());
        pump();
        fire(rewarded, EVENT_INTG_AD_CLOSED, null, player);

        System.out.println("-- native ad: impression, click");
        DemoNativeAd nativeAd = new DemoNativeAd();
        FrameLayout adView = new FrameLayout(activity);
        new NativeClickHandler().setOnClickListener(adView, nativeAd);
        Field map = TBNativeAdViewHelper.ˏ().getDeclaredField("sNativeAdMap");
        map.setAccessible(true);
        ((Map<View, NativeAd>) map.get(null)).put(adView, new NativeAd(activity, new MoPubStaticNativeAdRenderer(), "native-unit", nativeAd));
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

    private static ConnectorAdListener listener(Object connector, String name) throws Exception {
        return (ConnectorAdListener) ((List<?>) read(connector, "adListeners")).stream()
                .filter(each -> each.getClass().getSimpleName().equals(name)).findFirst().get();
    }

    /** Fires an integration's local event as the web-view JS or the activity hook does, and lets it run. */
    private static void fire(ConnectorAdListener listener, String prefix, Object... params) throws Exception {
        Map<?, ?> events = (Map<?, ?>) read(listener, "registeredEvents");
        Object key = events.keySet().stream().filter(k -> ((String) k).startsWith(prefix))
                .min(Comparator.comparingInt(k -> ((String) k).length())).get();
        // The JS reports the ad's URL with each event (the AdTracker's package lookup stops on events without one).
        ((LocalEvent) events.get(key)).onEvent(new JSONObject().put(EVENT_KEY_AD_HASH, listener.getClass().getSimpleName())
                .put(EVENT_KEY_DESTINATION_URL, "https://advertiser.example/landing"), params);
        pump();
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static void pump() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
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
