/*
 * Exercises the MoPub connector's integrations under Robolectric. startSdk resets the
 * DralatecTraceback singleton, initializes it, picks the MoPubConnector from ConnectorManager, and
 * records every AdTracker event through an expander. Tests build MoPub SDK objects (web views,
 * activities, VAST configs, native ads and renderers). They then fire an integration's local
 * events, or drive the SDK's own maps and listeners that the integrations hook. Afterwards they
 * pump the paused main looper until appEvents or trackerEvents show the result. Tracker events are
 * matched by ad type and, where given, ad unit id, and tests compare counts taken before and after
 * an action rather than absolute totals.
 */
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
import com.dralatec.traceback.Advertising.AdType;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.ads.AdTracker;
import com.dralatec.traceback.ads.ConnectorManager;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.dralatec.traceback.ads.FrameDispatcher;
import com.mopub.common.*;
import com.mopub.mobileads.*;
import com.mopub.mraid.*;
import com.mopub.nativeads.*;
import com.mopub.network.*;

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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static com.dralatec.traceback.LocalEventConsts.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MoPub ads played through the hooks the stand-in MoPub SDK reaches, on the connector ConnectorManager creates;
 * events are checked at the AdTracker (its expanders) and at the app's AdListener.
 */
@RunWith(RobolectricTestRunner.class)
public class MoPubIntegrationTest {

    /**
     * Filled as "displayed TYPE id" or "closed TYPE id". count and awaitApp match entries by
     * prefix, so a test may leave the id off.
     */
    private final List<String> appEvents = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> trackerEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    private Application app;
    private MoPubConnector connector;
    /**
     * Kept so the native test can read its private viewCounts map.
     */
    private AdTracker tracker;

    @Before
    public void startSdk() throws Exception {
        // The SDK's frame loop asks for a frame on every frame: frames run only as the clock moves (pump).
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        // Clears the singleton so each test initializes a fresh SDK with new connectors and a new
        // tracker.
        Field instance = DralatecTracebackImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DralatecTraceback.getInstance().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String id, AdType adType) {
                appEvents.add("displayed " + adType + " " + id);
            }

            @Override
            public void adClosed(String id, AdType adType) {
                appEvents.add("closed " + adType + " " + id);
            }
        });
        DralatecTraceback.getInstance().initialize(app, "test-tenant",
                new DralatecConfig.Builder().setUserId("test-user").build());
        final DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        // Polls the initialized flag every 20 ms for up to 30 seconds. Unlike await, this loop
        // does not pump the main looper, and it ends at the deadline whether or not the flag is
        // set.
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
        // Kept in a field besides receiving the expander, because the native test inspects the
        // tracker's state directly.
        tracker = manager.getAdTracker();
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
        // The native view tracker is created with skipMediaLayouts set.
        assertTrue((Boolean) read(listener(NativeAdViewTracker.class), NativeAdViewTracker.class, "skipMediaLayouts"));
        // The version field's hidden name does not resolve: the static String of MoPub is found by its type.
        assertEquals(com.mopub.common.MoPub.SDK_VERSION, connector.getFullSdkVersion());
    }

    @Test
    public void bannerDisplayAndClick() throws Exception {
        MoPubBannerIntegration banner = listener(MoPubBannerIntegration.class);
        // A banner web view whose ad report carries the ad unit id that the events are matched by;
        // the report has no response body.
        HtmlBannerWebView webView = new HtmlBannerWebView(app, report("banner-unit", null));
        fire(banner, EVENT_INTG_AD_DISPLAYED, json("b1", EVENT_KEY_DESTINATION_URL), webView);
        awaitApp("displayed BANNER banner-unit");
        // awaitTracker(0, …) waits for the first BANNER event of this ad unit, the display.
        awaitTracker(0, AdType.BANNER, "banner-unit");

        // A click the web view did not see is no click.
        long displayed = trackerCount(AdType.BANNER, "banner-unit");
        fire(banner, EVENT_INTG_AD_CLICKED, json("b1", EVENT_KEY_CLICK_URL), webView);
        settle();
        assertEquals(displayed, trackerCount(AdType.BANNER, "banner-unit"));

        touch(webView);
        fire(banner, EVENT_INTG_AD_CLICKED, json("b1", EVENT_KEY_CLICK_URL), webView);
        awaitTracker(displayed, AdType.BANNER, "banner-unit");
    }

    @Test
    public void mraidInterstitialDisplayClickClose() throws Exception {
        MoPubActivityIntegration interstitial = listener(MoPubActivityIntegration.class);
        MraidActivity activity = Robolectric.buildActivity(MraidActivity.class).setup().get();
        // mMraidController is set through reflection, so the activity holds a controller whose
        // report names the ad unit that the display event is matched by.
        Field controller = MraidActivity.class.getDeclaredField("mMraidController");
        controller.setAccessible(true);
        controller.set(activity, new MraidController(app, report("interstitial-unit", "<html></html>")));
        // As in the other activity events, the activity is the second param and the first is null.
        fire(interstitial, EVENT_INTG_AD_DISPLAYED, json("i1", EVENT_KEY_DESTINATION_URL),
                null, activity);
        awaitApp("displayed INTERSTITIAL interstitial-unit");

        MraidBridge bridge = new MraidBridge(report("interstitial-unit", null));
        final MraidBridge.MraidWebView webView = new MraidBridge.MraidWebView(activity);
        // The bridge, built with the same ad unit's report, is attached to the web view the click
        // is fired from.
        bridge.attachView(webView);
        touch(webView);
        long displayed = trackerCount(AdType.INTERSTITIAL, "interstitial-unit");
        // The second param is a WebViewClientWrapper made from the web view's getWebViewClient
        // method reference, so the integration can obtain the view's client.
        fire(interstitial, EVENT_INTG_AD_CLICKED, json("i1", EVENT_KEY_DESTINATION_URL), webView,
                (com.dralatec.traceback.WebViewClientWrapper) webView::getWebViewClient);
        awaitTracker(displayed, AdType.INTERSTITIAL, "interstitial-unit");

        // The close event reuses the same activity and must produce the app's closed callback for
        // this ad unit.
        fire(interstitial, EVENT_INTG_AD_CLOSED, json("i1", EVENT_KEY_DESTINATION_URL),
                null, activity);
        awaitApp("closed INTERSTITIAL interstitial-unit");
    }

    @Test
    public void rewardedVastVideoDisplayCompleteClose() throws Exception {
        RewardedVideoIntegration rewarded = listener(RewardedVideoIntegration.class);
        // The config the player activity is started with; display is expected to add one complete
        // tracker to it.
        VastVideoConfig config = rewardedConfig();
        // The interstitial that MoPub registered for the video; the lookup finds its report by the VAST config.
        LocalBroadcastManager.getInstance(app).registerReceiver(new EventForwardingBroadcastReceiver(
                new VastInterstitial(report("rewarded-unit", null), rewardedConfig()), 1L),
                new android.content.IntentFilter("mopub.test.interstitial"));
        // The SDK reads the config under the player's extra key, a hidden string that reads "" here.
        Intent intent = new Intent(app, MraidVideoPlayerActivity.class).putExtra("", config);
        MraidVideoPlayerActivity activity = Robolectric.buildActivity(MraidVideoPlayerActivity.class, intent).setup().get();

        fire(rewarded, EVENT_INTG_AD_DISPLAYED, json("r1"), null, activity);
        awaitApp("displayed REWARDED_VIDEO");
        settle();
        // The rewarded integration added one complete tracker to the player's config on display.
        assertEquals(1, config.getCompleteTrackers().size());

        // MoPub's player broadcasts the video's completion to the receiver the SDK registered.
        long displayed = trackerCount(AdType.REWARDED_VIDEO, null);
        ((android.content.BroadcastReceiver) read(rewarded, RewardedVideoIntegration.class, "videoPlayerReceiver"))
                .onReceive(app, new Intent());
        awaitTracker(displayed, AdType.REWARDED_VIDEO, null);

        // The interstitial integration leaves the rewarded player alone.
        fire(listener(MoPubActivityIntegration.class), EVENT_INTG_AD_CLOSED, json("r1"), null, activity);
        settle();
        assertEquals(0, count("closed"));
        fire(rewarded, EVENT_INTG_AD_CLOSED, json("r1", EVENT_KEY_DESTINATION_URL),
                null, activity);
        awaitApp("closed REWARDED_VIDEO");
    }

    @Test
    public void nativeAdImpressionAndClickThroughTheHookedMaps() throws Exception {
        StaticAd staticAd = new StaticAd();
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer();
        // A native ad of ad unit "native-unit" whose base ad is staticAd and whose renderer is
        // hooked later in the test.
        NativeAd nativeAd = new NativeAd(app, renderer, "native-unit", staticAd);
        FrameLayout adView = new FrameLayout(app);
        // NativeClickHandler sets the view's click listener so that a performClick reaches
        // staticAd.handleClick.
        new NativeClickHandler().setOnClickListener(adView, staticAd);
        // MoPub binds the view to its ad twice: the listener is wrapped once.
        nativeAdMap().put(adView, nativeAd);
        nativeAdMap().put(adView, nativeAd);
        settle();

        Object wrapper = read(staticAd, BaseNativeAd.class, "mNativeEventListener");
        assertTrue(wrapper instanceof NativeAdHookBase.ListenerWrapper);
        // The wrapper's inner listener is not itself a wrapper, so the second put did not nest a
        // second wrapper.
        assertFalse(((NativeAdHookBase.ListenerWrapper) wrapper).getListener() instanceof NativeAdHookBase.ListenerWrapper);

        staticAd.impress();
        awaitApp("displayed NATIVE native-unit");
        // The click reaches the AdTracker as a view of the ad (its events without a URL stop in its package lookup).
        adView.performClick();
        final Map<?, ?> views = (Map<?, ?>) read(tracker, AdTracker.class, "viewCounts");
        // viewCounts is keyed by the native ad's hashCode in lowercase hex, so a hashCode of 255
        // gives key "ff"; one view must be counted.
        final String adHash = Integer.toHexString(nativeAd.hashCode());
        await(() -> Integer.valueOf(1).equals(views.get(adHash)));

        // The view tracker finds the ad behind a native view and hooks the renderer's view map.
        fire(listener(NativeAdViewTracker.class), EVENT_INTG_AD_DISPLAYED, json("n1"), adView);
        await(() -> read(renderer, MoPubStaticNativeAdRenderer.class, "mViewHolderMap") instanceof AdViewMap);
        // Rendering through the hooked map must still store the view's holder.
        renderer.renderAdView(adView, staticAd);
        assertFalse(((Map<?, ?>) read(renderer, MoPubStaticNativeAdRenderer.class, "mViewHolderMap")).isEmpty());
    }

    @Test
    public void aRendererMapHoldingViewsIsHookedAndAViewPutAgainIsListenedToOnce() throws Exception {
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer();
        FrameLayout rendered = new FrameLayout(app);
        // The view is rendered before hooking, so the map already holds it when
        // wrapRendererViewMap replaces it; the replacement must keep that entry.
        renderer.renderAdView(rendered, new StaticAd());
        listener(NativeAdViewTracker.class).wrapRendererViewMap(new NativeAd(app, renderer, "native-unit", new StaticAd()));
        Map<?, ?> views = (Map<?, ?>) read(renderer, MoPubStaticNativeAdRenderer.class, "mViewHolderMap");
        assertTrue(views instanceof AdViewMap);
        assertTrue(views.containsKey(rendered));

        settle();
        // The number of FrameAdListeners registered once earlier frames have run. Rendering the
        // same view again must not add another.
        long listening = frameListeners();
        renderer.renderAdView(rendered, new StaticAd());
        settle();
        assertEquals(listening, frameListeners());
    }

    private static long frameListeners() throws Exception {
        // The set is copied before streaming, so frames on other threads can change it meanwhile.
        Set<?> listeners = (Set<?>) read(FrameDispatcher.getInstance(), FrameDispatcher.class, "listeners");
        return new ArrayList<>(listeners).stream().filter(FrameAdListener.class::isInstance).count();
    }

    // ---- the stand-in SDK's ads ----

    static final class StaticAd extends BaseNativeAd implements ClickInterface {
        void impress() {
            notifyAdImpressed();
        }

        @Override
        public void handleClick(View view) {
            notifyAdClicked();
        }
    }

    static final class VastInterstitial extends ResponseBodyInterstitial {
        /**
         * Holds the VAST config the rewarded lookup matches against, next to the report passed to
         * the superclass.
         */
        private final VastVideoConfig mVastVideoConfig;

        VastInterstitial(AdReport adReport, VastVideoConfig config) {
            super(adReport);
            mVastVideoConfig = config;
        }
    }

    /**
     * Builds a report of network type "html" for the ad unit; body is null except for the MRAID
     * controller's page.
     */
    private static AdReport report(String adUnitId, String body) {
        return new AdReport(new AdResponse.Builder().setAdUnitId(adUnitId).setNetworkType("html")
                .setResponseBody(body).build());
    }

    /**
     * A rewarded VAST config with one impression tracker and a DSP creative id; each call returns
     * a new object.
     */
    private static VastVideoConfig rewardedConfig() {
        VastVideoConfig config = new VastVideoConfig();
        config.setDspCreativeId("creative-1");
        config.addImpressionTrackers(Collections.singletonList(new VastTracker("https://tracker.example/imp")));
        config.setIsRewardedVideo(true);
        return config;
    }

    @SuppressWarnings("unchecked")
    private static Map<View, NativeAd> nativeAdMap() throws Exception {
        // sNativeAdMap is a static field of the class the helper returns, read with a null target.
        return (Map<View, NativeAd>) read(null, TBNativeAdViewHelper.getNativeAdViewHelperClass(), "sNativeAdMap");
    }

    // ---- hooks and waiting ----

    private <T> T listener(Class<T> type) throws Exception {
        // findFirst().get() throws NoSuchElementException when the connector registered no
        // integration of the type.
        return type.cast(((List<?>) read(connector, DralatecConnector.class, "adListeners")).stream()
                .filter(type::isInstance).findFirst().get());
    }

    /** Fires the integration's local event as the injected web-view JS or the activity hook does. */
    private static void fire(ConnectorAdListener listener, String prefix, JSONObject json, Object... params)
            throws Exception {
        Map<?, ?> events = (Map<?, ?>) read(listener, ConnectorAdListener.class, "registeredEvents");
        // Among names starting with the prefix, the shortest wins, as in the Facebook test; get()
        // throws NoSuchElementException when none matches.
        Object key = events.keySet().stream().filter(k -> ((String) k).startsWith(prefix))
                .min(Comparator.comparingInt(k -> ((String) k).length())).get();
        ((LocalEvent) events.get(key)).onEvent(json, params);
    }

    private static JSONObject json(String adHash) throws Exception {
        return new JSONObject().put(EVENT_KEY_AD_HASH, adHash);
    }

    /**
     * The event data the web-view JS reports, with the ad's URL under the given key (the AdTracker's package lookup
     * stops on events without a URL, its hidden patterns reading "").
     */
    private static JSONObject json(String adHash, String urlKey) throws Exception {
        return json(adHash).put(urlKey, "https://advertiser.example/" + adHash);
    }

    private static void touch(View view) {
        // A down and an up event at the same instant at (1, 1), a tap the view receives as a touch
        // before the click event is fired.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private long count(String prefix) {
        // Counts app events by prefix, so "closed" matches a close of any ad type.
        return new ArrayList<>(appEvents).stream().filter(e -> e.startsWith(prefix)).count();
    }

    private void awaitApp(String event) throws Exception {
        await(() -> count(event) > 0);
    }

    /** Waits for one more event of the ad at the AdTracker than the given count. */
    private void awaitTracker(long before, AdType adType, String adId) throws Exception {
        // Passes on any count above before, not exactly one more.
        await(() -> trackerCount(adType, adId) > before);
    }

    private long trackerCount(AdType adType, String adId) {
        // A null adId matches events of any ad id, as the rewarded test uses; the -1 default keeps
        // events without an ad type out.
        return new ArrayList<>(trackerEvents).stream().filter(e -> e.optInt(EVENT_KEY_AD_TYPE, -1) == adType.getValue()
                && (adId == null || adId.equals(e.optString(EVENT_KEY_AD_ID)))).count();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks first, then pumps and sleeps after each miss, and fails after 5 seconds of real
        // time.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump();
            Thread.sleep(20);
        }
    }

    private static void settle() throws Exception {
        // Ten pumps, about 200 ms of looper time, for asserts that something did not change.
        for (int i = 0; i < 10; i++) {
            pump();
        }
    }

    private static void pump() throws InterruptedException {
        // Advances the paused main looper by 20 ms and runs what became due, then sleeps as long
        // in real time for work outside the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
    }

    private static Object read(Object target, Class<?> type, String name) throws Exception {
        // Looks only at the given class's own fields, so callers name the declaring class, such as
        // BaseNativeAd for mNativeEventListener.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
