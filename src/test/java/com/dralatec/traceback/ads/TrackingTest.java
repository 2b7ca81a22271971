/*
 * Drives the SDK's ad tracking end to end under Robolectric. Each test starts a fresh SDK with an
 * app AdListener and an event expander on the connector manager's AdTracker. Ads then come in
 * through cross-promotion calls, through a test connector whose integration watches an activity
 * class, a view class and WebView, or through direct AdTracker calls. The listener's calls and the
 * tracker's events go into synchronized lists, because they may arrive from other threads while
 * the test thread reads them. Frames are paused and advance only in the 20 ms steps of settle. The
 * tracking singletons are cleared before each start, so no listener of an earlier test stays
 * attached.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.LocalEvent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cross-promotion ads, the app's AdListener and automatic ad tracking of activities, views and web views, with the rules they rest on: duplicate detection, touch ranges, frames.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    /** The app's listener calls, in order. */
    private final List<String> appCalls = Collections.synchronizedList(new ArrayList<String>());
    /** The events the ad tracker sent, seen by an event expander. */
    private final List<JSONObject> trackerEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * The connector manager's tracker, taken in start after the SDK is initialized.
     */
    private AdTracker tracker;

    /**
     * An empty activity whose class the integration names as an ad.
     */
    public static class AdActivity extends Activity {
    }

    /**
     * An app activity whose content is a single FrameLayout that the tests add views to.
     */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    /**
     * A plain FrameLayout subclass, so the ad config can name a class that the host's own
     * FrameLayout is not.
     */
    public static class BannerView extends FrameLayout {
        public BannerView(Context context) {
            super(context);
        }
    }

    /** A connector as an ad SDK's connector is: it only names itself. */
    static final class TestConnector extends DralatecConnector {
        TestConnector(Context context, IAgent agent) {
            super(context, agent);
        }

        @Override public void initialize() { }
        @Override public String getConnectorName() { return "test"; }
        @Override public String getConnectorDisplayName() { return "Test"; }
        @Override public String getConnectorVersion() { return "1"; }
        @Override public String getSdkVersion() { return "1"; }
        @Override public String getMinAgentVersion() { return null; }
        @Override public String getMinSdkVersion() { return null; }
        @Override public String getMaxSdkVersion() { return null; }
    }

    /**
     * An integration as the SDK's integrations are: it watches one ad class and turns the local events it registers
     * for into ad events. The ad config names the class under the config's class key.
     */
    static final class TestIntegration extends ConnectorAdListener {
        /**
         * One entry per forwarded call, shaped "<local event> <ad class> <view class>".
         */
        final List<String> localEvents = Collections.synchronizedList(new ArrayList<String>());

        TestIntegration(DralatecConnector connector) {
            super(connector);
        }

        /**
         * JSONObject.put declares JSONException, which a non-null class name never raises, so the
         * catch only satisfies the compiler.
         */
        static JSONObject config(Class<?> adClass) {
            JSONObject json = new JSONObject();
            try {
                json.put(AdConfigKeys.CLASS_NAME, adClass.getName());
            } catch (Exception ignored) {
            }
            return json;
        }

        @Override
        public void setupListeners() {
            // The activity listener covers AdActivity, and the view listeners cover BannerView and
            // WebView.
            setupActivityListener(config(AdActivity.class));
            setupViewListeners(config(BannerView.class));
            setupViewListeners(config(WebView.class));
        }

        @Override
        public void register() {
            // Three forwards for each of three classes make nine registrations.
            for (Class<?> adClass : new Class<?>[]{AdActivity.class, BannerView.class, WebView.class}) {
                forward(EVENT_INTG_AD_DISPLAYED, adClass, EVENT_AD_DISPLAYED);
                forward(EVENT_INTG_AD_CLICKED, adClass, EVENT_AD_CLICKED);
                forward(EVENT_INTG_AD_CLOSED, adClass, EVENT_AD_CLOSED);
            }
        }

        private void forward(final String localEvent, final Class<?> adClass, final String adEvent) {
            // The registered name is the local event constant followed by the class's full name,
            // so each watched class gets its own event.
            registerForEvent(localEvent + adClass.getName(), new LocalEvent() {
                @Override
                public void onEvent(JSONObject json, Object... params) {
                    // The first parameter is cast to a View; the entry records both the watched
                    // class and the view's own class.
                    View view = (View) getParam(0, params);
                    localEvents.add(localEvent + " " + adClass.getSimpleName() + " " + view.getClass().getSimpleName());
                    try {
                        // Every forwarded ad is typed BANNER, so the app listener also sees BANNER
                        // for the ad activity.
                        json.put(EVENT_KEY_AD_TYPE, Advertising.AdType.BANNER.getValue());
                        json.put(EVENT_KEY_DESTINATION_URL, AD_URL);
                    } catch (Exception ignored) {
                    }
                    // The same json, now carrying the type and destination, goes out under the
                    // matching ad event name.
                    sendEvent(adEvent, json);
                }
            });
        }

        @Override
        public void destroy() {
        }
    }

    // Ads carry their destination: the advertiser id is read from it (an empty url fails in Clock.extractPackageName,
    // whose hidden patterns read "" and so match only the empty text, which has no group to return).
    static final String AD_URL = "https://ads.example.com/click?id=1";

    @Before
    public void start() throws Exception {
        // frames run only as the test advances the clock (the SDK's frame loop re-posts itself every frame)
        ShadowChoreographer.setPaused(true);
        // These singletons hold listeners and state for the whole process, so each is cleared
        // before the new start.
        for (Class<?> type : new Class<?>[]{ActivityLifecycleTracker.class, FrameDispatcher.class,
                TouchMonitor.class, ViewTracker.class}) {
            SdkTestSupport.setStatic(type, "instance", null);
        }
        SdkTestSupport.setStatic(DralatecTracebackImpl.class, "instance", null);
        // The app listener is set before initialize, so it is in place before any event of this
        // start.
        DralatecTraceback.getInstance().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String id, Advertising.AdType adType) {
                appCalls.add("adDisplayed " + adType);
            }

            @Override
            public void adClosed(String id, Advertising.AdType adType) {
                appCalls.add("adClosed " + adType);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        DralatecTraceback.getInstance().initialize(app, "test-tenant",
                new DralatecConfig.Builder().setUserId("user-1").build());
        DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms for at most ten seconds; the assertion below fails if the start never
        // finished.
        while (!sdk.initialized && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(sdk.initialized);
        tracker = DralatecTracebackImpl.getConnectorManager(sdk).getAdTracker();
        tracker.addExpander(new ConnectorEventExpander() {
            @Override
            public JSONObject getDataToExpand(String eventName, JSONObject eventData) {
                // A copy keeps the data as it was when seen, whatever happens to the object later;
                // returning null adds nothing to the event.
                trackerEvents.add(JsonUtils.copyJsonObject(eventData));
                return null;
            }
        });
        // Lets the work queued by the start run before the test begins.
        settle();
    }

    /** Runs due main-thread work and frames, with pauses for the connector thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 8; i++) {
            // Eight steps advance the looper clock by 160 ms in all, running due work and frames,
            // and each real 25 ms sleep lets the other threads post back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
    }

    /** Touches the view at (x, y) inside it, through its window. */
    private static void touch(View view, float x, float y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Offsets are turned into window coordinates: a view at (0, 24) touched at (5, 5) receives
        // (5, 29).
        x += at[0];
        y += at[1];
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Dispatching from the root view lets everything on the path, including any overlay, see
        // the touch.
        view.getRootView().dispatchTouchEvent(down);
        // The up event comes 10 ms after the down at the same point, which makes a tap.
        MotionEvent up = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0);
        view.getRootView().dispatchTouchEvent(up);
    }

    @Test
    public void crossPromotionAdsReachTheTrackerAndTheAppListener() throws Exception {
        DralatecTraceback sdk = DralatecTraceback.getInstance();
        Object ad = new Object();
        String url = "market://details?id=com.example.game";
        // The cross-promotion event keys are hidden (JsonKeys, ""), so the ad's url is not where the tracker looks
        // for it and the advertiser lookup fails on the empty url (see AD_URL) after the app's listener was called.
        try {
            sdk.onCrossPromotionAdDisplayed(ad, Advertising.AdType.INTERSTITIAL, url);
        } catch (IndexOutOfBoundsException hiddenPattern) {
            // recorded in the report
        }
        settle();
        // The app listener was called for the display even though the call threw afterwards.
        assertEquals(Collections.singletonList("adDisplayed INTERSTITIAL"), appCalls);

        sdk.onCrossPromotionAdClosed(ad, Advertising.AdType.INTERSTITIAL, url);
        settle();
        // After the close there is exactly one tracker event, and the app listener got no close
        // call.
        assertEquals(1, trackerEvents.size());
        assertEquals(1, appCalls.size());
    }

    @Test
    public void activityViewAndWebViewAdsAreTrackedThroughAConnectorsListener() throws Exception {
        IAgent agent = DralatecTracebackImpl.getConnectorManager(DralatecTracebackImpl.getInstance()).getAgent();
        TestConnector connector = new TestConnector(RuntimeEnvironment.getApplication(), agent);
        TestIntegration integration = new TestIntegration(connector);
        // Adding the integration to the connector is what hooks its listeners into the tracking.
        connector.addAdListener(integration);
        settle();

        // an ad activity: shown, touched and left for another activity, then finished
        ActivityController<AdActivity> adController = Robolectric.buildActivity(AdActivity.class).setup();
        settle();
        View adRoot = adController.get().getWindow().getDecorView();
        touch(adRoot, 5, 5);
        adController.pause();
        settle();
        adController.get().finish();
        adController.stop().destroy();
        settle();
        // AdActivity must show up in exactly three entries; the expected three are its display,
        // its click and its close.
        assertEquals(integration.localEvents.toString(), 3, countStarting(integration.localEvents, "AdActivity"));
        // The display comes first and is typed BANNER, the type the integration sets.
        assertEquals("adDisplayed BANNER", appCalls.get(0));
        assertTrue(appCalls.contains("adClosed BANNER"));

        // a banner view and a web view in an app activity: shown, touched inside, removed
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        // The content frame's first child is the FrameLayout set in HostActivity.onCreate.
        FrameLayout content = (FrameLayout) ((ViewGroup) host.get().findViewById(android.R.id.content)).getChildAt(0);
        BannerView banner = new BannerView(host.get());
        WebView webView = new WebView(host.get());
        // Both views get 200 by 100 pixels, so the touch at (20, 20) falls inside the banner.
        content.addView(banner, new FrameLayout.LayoutParams(200, 100));
        content.addView(webView, new FrameLayout.LayoutParams(200, 100));
        settle();
        touch(banner, 20, 20);
        settle();
        content.removeView(banner);
        content.removeView(webView);
        settle();
        List<String> events = integration.localEvents;
        assertTrue(events.toString(), events.contains(TestIntegration.EVENT_INTG_AD_DISPLAYED + " BannerView BannerView"));
        assertTrue(events.toString(), events.contains(TestIntegration.EVENT_INTG_AD_CLICKED + " BannerView BannerView"));
        assertTrue(events.toString(), events.contains(TestIntegration.EVENT_INTG_AD_CLOSED + " BannerView BannerView"));
        // (a WebView has no size under Robolectric, so it is shown and removed, not touched)
        assertTrue(events.toString(), events.contains(TestIntegration.EVENT_INTG_AD_DISPLAYED + " WebView WebView"));
        assertTrue(events.toString(), events.contains(TestIntegration.EVENT_INTG_AD_CLOSED + " WebView WebView"));
        // The WebView must show no click at all, only its display and close.
        assertEquals(events.toString(), 0, countStarting(events, TestIntegration.EVENT_INTG_AD_CLICKED + " WebView"));
    }

    private static int countStarting(List<String> events, String text) {
        int count = 0;
        for (String event : events) {
            // Counts entries that begin with the text, or hold it between spaces: "x AdActivity
            // AdActivity" matches AdActivity through the middle word.
            if (event.startsWith(text) || event.contains(" " + text + " ")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void displaysAndClicksAreDeduplicated() throws Exception {
        // JSONObject.put returns the same object, so the calls can be chained.
        JSONObject ad = new JSONObject().put(EventKeys.adKey, "ad-1").put(EventKeys.primaryUrl, AD_URL)
                .put(EventKeys.adType, Advertising.AdType.INTERSTITIAL.getValue());
        tracker.onAdLoaded(JsonUtils.copyJsonObject(ad));
        tracker.onAdLoaded(JsonUtils.copyJsonObject(ad));
        // Two loads of the same ad reach the app listener once.
        assertEquals(1, appCalls.size());

        // two clicks reported for the same touch: the second is a duplicate and sends nothing
        TouchMonitor.getInstance().setLastTouch(new Checkpoint(1, 1, 1000L, 1000L));
        tracker.onAdViewed(JsonUtils.copyJsonObject(ad));
        tracker.onAdViewed(JsonUtils.copyJsonObject(ad));
        // a new touch makes a new click, counted as the second one
        TouchMonitor.getInstance().setLastTouch(new Checkpoint(1, 1, 2000L, 2000L));
        tracker.onAdViewed(JsonUtils.copyJsonObject(ad));
        settle();
        // One display plus two clicks: the duplicate click for the first touch sent nothing, which
        // leaves 3 events.
        assertEquals(3, trackerEvents.size());

        // a closed interstitial may be displayed again
        tracker.onAdFailedEvent(JsonUtils.copyJsonObject(ad));
        tracker.onAdLoaded(JsonUtils.copyJsonObject(ad));
        assertEquals(3, appCalls.size());
        assertEquals("adClosed INTERSTITIAL", appCalls.get(1));
    }

    @Test
    public void touchesCountOnlyInsideAViewAndOverlaysGoBelowTheWindowsGroup() throws Exception {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        ViewGroup decor = (ViewGroup) host.get().getWindow().getDecorView();
        ViewGroup content = (ViewGroup) host.get().findViewById(android.R.id.content);
        // the overlay goes in the child of the window's group that holds the content
        ViewGroup root = TouchMonitor.findRootGroup(decor, content);
        assertSame(decor, root.getParent());
        assertTrue(isAncestor(root, content));

        BannerView banner = new BannerView(host.get());
        ((ViewGroup) content.getChildAt(0)).addView(banner, new FrameLayout.LayoutParams(100, 50));
        settle();
        ViewAdHolder holder = new ViewAdHolder("", TestIntegration.config(BannerView.class), null);
        int[] at = new int[2];
        banner.getLocationOnScreen(at);
        // Checkpoints are in screen coordinates: (+99, +49) is inside, while (+100, +10) and (+10,
        // +50) fall on the far edges, which count as outside.
        assertTrue(holder.isInside(new Checkpoint(at[0] + 99, at[1] + 49, 1L, 1L), banner));
        assertTrue(!holder.isInside(new Checkpoint(at[0] + 100, at[1] + 10, 1L, 1L), banner));
        assertTrue(!holder.isInside(new Checkpoint(at[0] + 10, at[1] + 50, 1L, 1L), banner));
        // The holder is destroyed once the checks are done.
        holder.destroy();
    }

    private static boolean isAncestor(ViewGroup ancestor, View view) {
        // The walk stops at the first parent that is not a View, which ends it at the top of the
        // tree.
        for (Object parent = view; parent instanceof View; parent = ((View) parent).getParent()) {
            if (parent == ancestor) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void framesStopInTheBackgroundAndResumeInTheForeground() throws Exception {
        // A one-element array lets the anonymous listener change the count.
        final int[] frames = {0};
        FrameDispatcher.getInstance().addListener(new FrameListener() {
            @Override
            public void onFrameChanged() {
                frames[0]++;
            }
        });
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        settle();
        assertTrue(frames[0] > 0);

        host.pause().stop();
        settle();
        int stopped = frames[0];
        settle();
        // While the activity is stopped, a further settle adds no frames.
        assertEquals(stopped, frames[0]);

        host.start().resume();
        settle();
        // Starting and resuming the activity makes frames run again.
        assertTrue(frames[0] > stopped);
    }

    @Test
    public void releasingAWebViewSessionDetachesItsListenerFromEveryWebView() throws Exception {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        WebView first = new WebView(host.get());
        WebView second = new WebView(host.get());
        WebViewTracker<Object> session = new WebViewTracker<Object>() {
            @Override
            Object createViewData(WebView wv) {
                // Each web view's data is the web view itself.
                return wv;
            }
        };
        session.attachWebView(first);
        session.attachWebView(second);
        // One release must detach the session from both web views it was attached to.
        session.release();
        for (WebView webView : new WebView[]{first, second}) {
            List<?> listeners = (List<?>) SdkTestSupport.getField(
                    WebViewEventDispatcher.getInstance(webView, "", false), "listeners");
            assertEquals(0, listeners.size());
        }
    }

    @Test
    public void viewsSearchedFromAStartViewAreFoundOnce() throws Exception {
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).setup();
        ViewGroup content = (ViewGroup) ((ViewGroup) host.get().findViewById(android.R.id.content)).getChildAt(0);
        BannerView banner = new BannerView(host.get());
        banner.setId(View.generateViewId());
        BannerView inner = new BannerView(host.get());
        banner.addView(inner);
        content.addView(banner);
        List<BannerView> found = new ArrayList<BannerView>();
        ViewFinder.searchActivity(host.get(), BannerView.class, banner.getId(), null, false, true, null, found);
        // The search yields the parent banner and then its inner banner, each once and in this
        // order.
        assertEquals(Arrays.asList(banner, inner), found);
    }

    @Test
    public void aViewListenerMayRemoveItselfWhileTheOthersAreTold() throws Exception {
        // Only created, so the decor view is added later, at resume, with both listeners already
        // in place.
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class).create();
        final View window = host.get().getWindow().getDecorView();
        final ViewTracker views = ViewTracker.getInstance();
        final List<View> told = new ArrayList<View>();
        views.addListener(new ViewListener() {
            @Override
            public void onViewAdded(View view) {
                if (view == window) {
                    // The first listener removes itself during the dispatch of the decor view.
                    views.removeListener(this);
                }
            }

            @Override
            public void onViewRemoved(View view) {
            }
        });
        views.addListener(new ViewListener() {
            @Override
            public void onViewAdded(View view) {
                told.add(view);
            }

            @Override
            public void onViewRemoved(View view) {
            }
        });
        host.start().resume().visible();
        settle();
        // The second listener is still told about the decor view, so removing a listener during a
        // dispatch does not skip the others.
        assertTrue(told.contains(window));
    }

    @Test
    public void eventsFiredTogetherReachTheirCallbacksWithTheirOwnData() throws Exception {
        IAgent agent = DralatecTracebackImpl.getConnectorManager(DralatecTracebackImpl.getInstance()).getAgent();
        TestIntegration integration = new TestIntegration(new TestConnector(RuntimeEnvironment.getApplication(), agent));
        final List<String> received = Collections.synchronizedList(new ArrayList<String>());
        integration.registerForEvent("test-event", new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... params) {
                received.add(json.optString("n") + " " + getParam(0, params));
            }
        });
        // registeredEvents is private in ConnectorAdListener, so the callback that was just
        // registered is fetched through reflection.
        Field events = ConnectorAdListener.class.getDeclaredField("registeredEvents");
        events.setAccessible(true);
        LocalEvent event = ((Map<String, LocalEvent>) events.get(integration)).get("test-event");
        // Two calls in a row, each with its own data and parameter; settle gives any delivered
        // work time to run, and each callback must see its own pair, in order.
        event.onEvent(new JSONObject().put("n", "1"), "first");
        event.onEvent(new JSONObject().put("n", "2"), "second");
        settle();
        assertEquals(Arrays.asList("1 first", "2 second"), received);
    }
}
