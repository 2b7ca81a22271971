package com.dralatec.traceback.integrations.mopub;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.ads.AdTracker;
import com.dralatec.traceback.ads.ConnectorManager;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.mopub.common.AdReport;
import com.mopub.mobileads.EventForwardingBroadcastReceiver;
import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.ResponseBodyInterstitial;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J15: MoPub ads played through the hooks the stand-in MoPub SDK reaches, on the connector ConnectorManager creates;
 * events are checked at the AdTracker (its expanders) and at the app's AdListener.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubIntegrationTest {

    private final List<String> appEvents = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> trackerEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    private Application app;
    private MoPubConnector connector;

    @Before
    public void startSdk() throws Exception {
        // The SDK's frame loop asks for a frame on every frame: frames run only as the clock moves (pump).
        ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowLog.stream = System.out;
        app = RuntimeEnvironment.getApplication();
        Field instance = DralatecTracebackImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DralatecTraceback.getInstance().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String id, Advertising.AdType adType) {
                appEvents.add("displayed " + adType + " " + id);
            }

            @Override
            public void adClosed(String id, Advertising.AdType adType) {
                appEvents.add("closed " + adType + " " + id);
            }
        });
        DralatecTraceback.getInstance().initialize(app, "test-tenant",
                new DralatecConfig.Builder().setUserId("test-user").build());
        final DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        long end = System.currentTimeMillis() + 30000;
        while (!(Boolean) read(sdk, DralatecTracebackImpl.class, "initialized") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        ConnectorManager manager = (ConnectorManager) read(sdk, DralatecTracebackImpl.class, "adController");
        for (Object each : (List<?>) read(manager, ConnectorManager.class, "connectors")) {
            if (each instanceof MoPubConnector) {
                connector = (MoPubConnector) each;
            }
        }
        AdTracker tracker = manager.getConnectors();
        tracker.addExpander((name, data) -> {
            trackerEvents.add(data);
            return null;
        });
    }

    @Test
    public void connectorAddsEveryIntegrationOfTheStandInSdk() throws Exception {
        List<String> kinds = new ArrayList<>();
        for (Object each : (List<?>) read(connector, DralatecConnector.class, "adListeners")) {
            kinds.add(each.getClass().getSimpleName());
        }
        assertEquals("[MoPubBrowserListener, MoPubActivityIntegration, RewardedVideoIntegration, "
                + "MoPubBannerIntegration, NativeAdTracker, NativeAdViewTracker]", kinds.toString());
        assertTrue((Boolean) read(listener(NativeAdViewTracker.class), NativeAdViewTracker.class, "skipMediaLayouts"));
        // The version field's hidden name does not resolve: the static String of MoPub is found by its type.
        assertEquals(com.mopub.common.MoPub.SDK_VERSION, connector.getFullSdkVersion());
    }

    @Test
    public void bannerDisplayAndClick() throws Exception {
        MoPubBannerIntegration banner = listener(MoPubBannerIntegration.class);
        HtmlBannerWebView webView = new HtmlBannerWebView(app, report("banner-unit", null));
        fire(banner, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, json("b1"), webView);
        awaitApp("displayed BANNER banner-unit");

        // A click the web view did not see is no click.
        int displayed = trackerCount(Advertising.AdType.BANNER, "banner-unit");
        fire(banner, LocalEventConsts.EVENT_INTG_AD_CLICKED, json("b1"), webView);
        settle();
        assertEquals(displayed, trackerCount(Advertising.AdType.BANNER, "banner-unit"));

        touch(webView);
        fire(banner, LocalEventConsts.EVENT_INTG_AD_CLICKED, json("b1"), webView);
        awaitTracker(displayed, Advertising.AdType.BANNER, "banner-unit");
    }

    @Test
    public void mraidInterstitialDisplayClickClose() throws Exception {
        MoPubActivityIntegration interstitial = listener(MoPubActivityIntegration.class);
        MraidActivity activity = Robolectric.buildActivity(MraidActivity.class).setup().get();
        write(activity, MraidActivity.class, "mMraidController",
                new MraidController(app, report("interstitial-unit", "<html></html>")));
        fire(interstitial, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, json("i1"), null, activity);
        awaitApp("displayed INTERSTITIAL interstitial-unit");

        MraidBridge bridge = new MraidBridge(report("interstitial-unit", null));
        final MraidBridge.MraidWebView webView = new MraidBridge.MraidWebView(activity);
        bridge.attachView(webView);
        touch(webView);
        int displayed = trackerCount(Advertising.AdType.INTERSTITIAL, "interstitial-unit");
        fire(interstitial, LocalEventConsts.EVENT_INTG_AD_CLICKED, json("i1"), webView,
                (com.dralatec.traceback.WebViewClientWrapper) webView::getWebViewClient);
        awaitTracker(displayed, Advertising.AdType.INTERSTITIAL, "interstitial-unit");

        fire(interstitial, LocalEventConsts.EVENT_INTG_AD_CLOSED, json("i1"), null, activity);
        awaitApp("closed INTERSTITIAL interstitial-unit");
    }

    @Test
    public void rewardedVastVideoDisplayCompleteClose() throws Exception {
        RewardedVideoIntegration rewarded = listener(RewardedVideoIntegration.class);
        VastVideoConfig config = vastConfig(true);
        // The interstitial that MoPub registered for the video; the lookup finds its report by the VAST config.
        LocalBroadcastManager.getInstance(app).registerReceiver(new EventForwardingBroadcastReceiver(
                new VastInterstitial(report("rewarded-unit", null), vastConfig(true)), 1L),
                new android.content.IntentFilter("mopub.test.interstitial"));
        MraidVideoPlayerActivity activity = playerActivity(config);

        fire(rewarded, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, json("r1"), null, activity);
        awaitApp("displayed REWARDED_VIDEO");
        settle();
        assertEquals(1, config.getCompleteTrackers().size());

        // MoPub's player broadcasts the video's completion to the receiver the SDK registered.
        int displayed = trackerCount(Advertising.AdType.REWARDED_VIDEO, null);
        ((android.content.BroadcastReceiver) read(rewarded, RewardedVideoIntegration.class, "videoPlayerReceiver"))
                .onReceive(app, new Intent());
        awaitTracker(displayed, Advertising.AdType.REWARDED_VIDEO, null);

        // The interstitial integration leaves the rewarded player alone.
        fire(listener(MoPubActivityIntegration.class), LocalEventConsts.EVENT_INTG_AD_CLOSED, json("r1"), null, activity);
        settle();
        assertEquals(1, count("closed"));
        fire(rewarded, LocalEventConsts.EVENT_INTG_AD_CLOSED, json("r1"), null, activity);
        awaitApp("closed REWARDED_VIDEO");
    }

    @Test
    public void nativeAdImpressionAndClickThroughTheHookedMaps() throws Exception {
        StaticAd staticAd = new StaticAd();
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer();
        NativeAd nativeAd = new NativeAd(app, renderer, "native-unit", staticAd);
        FrameLayout adView = new FrameLayout(app);
        new NativeClickHandler().setOnClickListener(adView, staticAd);
        // MoPub binds the view to its ad twice: the listener is wrapped once.
        nativeAdMap().put(adView, nativeAd);
        nativeAdMap().put(adView, nativeAd);
        settle();

        Object wrapper = read(staticAd, BaseNativeAd.class, "mNativeEventListener");
        assertTrue(wrapper instanceof NativeAdHookBase.ListenerWrapper);
        assertFalse(((NativeAdHookBase.ListenerWrapper) wrapper).getListener() instanceof NativeAdHookBase.ListenerWrapper);

        staticAd.impress();
        awaitApp("displayed NATIVE native-unit");
        int displayed = trackerCount(Advertising.AdType.NATIVE, "native-unit");
        staticAd.click();
        awaitTracker(displayed, Advertising.AdType.NATIVE, "native-unit");

        // The view tracker finds the ad behind a native view and hooks the renderer's view map.
        fire(listener(NativeAdViewTracker.class), LocalEventConsts.EVENT_INTG_AD_DISPLAYED, json("n1"), adView);
        await(() -> read(renderer, MoPubStaticNativeAdRenderer.class, "mViewHolderMap") instanceof AdViewMap);
        renderer.renderAdView(adView, staticAd);
        assertFalse(((Map<?, ?>) read(renderer, MoPubStaticNativeAdRenderer.class, "mViewHolderMap")).isEmpty());
    }

    // ---- the stand-in SDK's ads ----

    static final class StaticAd extends BaseNativeAd implements ClickInterface {
        void impress() {
            notifyAdImpressed();
        }

        void click() {
            notifyAdClicked();
        }

        @Override
        public void handleClick(View view) {
            notifyAdClicked();
        }
    }

    static final class VastInterstitial extends ResponseBodyInterstitial {
        private final VastVideoConfig mVastVideoConfig;

        VastInterstitial(AdReport adReport, VastVideoConfig config) {
            super(adReport);
            mVastVideoConfig = config;
        }
    }

    private static AdReport report(String adUnitId, String body) {
        return new AdReport(new AdResponse.Builder().setAdUnitId(adUnitId).setNetworkType("html")
                .setResponseBody(body).build());
    }

    private static VastVideoConfig vastConfig(boolean rewarded) {
        VastVideoConfig config = new VastVideoConfig();
        config.setDspCreativeId("creative-1");
        config.setClickThroughUrl("https://advertiser.example/landing");
        config.addImpressionTrackers(Collections.singletonList(new VastTracker("https://tracker.example/imp")));
        config.setIsRewardedVideo(rewarded);
        return config;
    }

    private MraidVideoPlayerActivity playerActivity(VastVideoConfig config) {
        // The SDK reads the config under the player's extra key, a hidden string that reads "" here.
        Intent intent = new Intent(app, MraidVideoPlayerActivity.class).putExtra("", config);
        return Robolectric.buildActivity(MraidVideoPlayerActivity.class, intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static WeakHashMap<View, NativeAd> nativeAdMap() throws Exception {
        for (Field field : TBNativeAdViewHelper.ˏ().getDeclaredFields()) {
            if (field.getType() == WeakHashMap.class) {
                field.setAccessible(true);
                return (WeakHashMap<View, NativeAd>) field.get(null);
            }
        }
        throw new AssertionError("no ad map");
    }

    // ---- hooks and waiting ----

    private <T> T listener(Class<T> type) throws Exception {
        for (Object each : (List<?>) read(connector, DralatecConnector.class, "adListeners")) {
            if (type.isInstance(each)) {
                return type.cast(each);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Fires the integration's local event as the injected web-view JS or the activity hook does. */
    private static void fire(ConnectorAdListener listener, String prefix, JSONObject json, Object... params)
            throws Exception {
        String key = null;
        Map<?, ?> events = (Map<?, ?>) read(listener, ConnectorAdListener.class, "registeredEvents");
        for (Object each : events.keySet()) {
            String name = (String) each;
            if (name.startsWith(prefix) && (key == null || name.length() < key.length())) {
                key = name;
            }
        }
        ((LocalEvent) events.get(key)).onEvent(json, params);
    }

    private static JSONObject json(String adHash) throws Exception {
        return new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash);
    }

    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private int count(String prefix) {
        int n = 0;
        for (String event : new ArrayList<>(appEvents)) {
            n += event.startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    private void awaitApp(final String event) throws Exception {
        await(() -> {
            for (String each : new ArrayList<>(appEvents)) {
                if (each.startsWith(event)) {
                    return true;
                }
            }
            return false;
        });
    }

    /** Waits for one more event of the ad at the AdTracker than the given count. */
    private void awaitTracker(final int before, final Advertising.AdType adType, final String adId) throws Exception {
        await(() -> trackerCount(adType, adId) > before);
    }

    private int trackerCount(Advertising.AdType adType, String adId) {
        int n = 0;
        for (JSONObject event : new ArrayList<>(trackerEvents)) {
            if (event.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE, -1) == adType.getValue()
                    && (adId == null || adId.equals(event.optString(LocalEventConsts.EVENT_KEY_AD_ID)))) {
                n++;
            }
        }
        return n;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(20);
        }
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            pump();
        }
    }

    private static void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    private static Object read(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void write(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
