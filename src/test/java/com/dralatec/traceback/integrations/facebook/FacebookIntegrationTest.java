/*
 * Drives the Facebook connector's integrations end to end under Robolectric. startSdk resets and
 * initializes DralatecTraceback, takes the FacebookConnector that ConnectorManager built, and adds
 * an expander to its AdTracker so that every tracked event lands in trackerEvents. Each test takes
 * one integration from the connector's adListeners and either fires its registered local events
 * directly or calls the listener it installed on the ad, the way the Audience Network SDK would.
 * The test then steps the paused main looper frame by frame until the effect shows in appEvents
 * (the app's AdListener), trackerEvents (the AdTracker) or sdkCallbacks (the app's own Facebook
 * listeners). Private fields are read and written through reflection throughout.
 */
package com.dralatec.traceback.integrations.facebook;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConfig;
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
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdListener;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook ads played through the hooks the stand-in Audience Network SDK calls (the ad's listener, which the
 * integrations wrap) and the local events the activity hook and the web-view JS fire, on the connector
 * ConnectorManager creates; events are checked at the AdTracker (its expanders) and at the app's AdListener.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookIntegrationTest {

    /**
     * Filled by the app's AdListener as "displayed TYPE" or "closed TYPE". It is synchronized
     * because the poll loops read it while the SDK's work appends to it.
     */
    private final List<String> appEvents = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds the data object of every event the AdTracker hands its expanders; count, clicks and
     * last are the tests' only view of what was tracked.
     */
    private final List<JSONObject> trackerEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    /**
     * Records which of the app's own Facebook listener methods ran, with the ad's placement id, to
     * prove that the integrations' wrappers still forward to them.
     */
    private final List<String> sdkCallbacks = Collections.synchronizedList(new ArrayList<String>());
    private Application app;
    /**
     * Set in startSdk from ConnectorManager's connectors; listener() and the first test read it.
     */
    private FacebookConnector connector;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The SDK's frame loop asks for a frame on every frame; the tests run frames only when they need them.
        ShadowChoreographer.setPaused(true);
        // Clears the DralatecTracebackImpl singleton so each test initializes a fresh SDK instead
        // of inheriting the previous test's connectors and tracker.
        write(null, DralatecTracebackImpl.class, "instance", null);
        // The app listener is set before initialize, so display and close events fired later in
        // the test reach appEvents.
        DralatecTraceback.getInstance().setAdListener(new AdListener() {
            @Override
            public void adDisplayed(String id, Advertising.AdType adType) {
                appEvents.add("displayed " + adType);
            }

            @Override
            public void adClosed(String id, Advertising.AdType adType) {
                appEvents.add("closed " + adType);
            }
        });
        DralatecTraceback.getInstance().initialize(app, "test-tenant",
                new DralatecConfig.Builder().setUserId("test-user").build());
        final DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        // Initialization completes outside this call; await steps frames until the private
        // initialized flag is true and fails after 20 seconds.
        await(() -> (Boolean) read(sdk, DralatecTracebackImpl.class, "initialized"));
        ConnectorManager manager = (ConnectorManager) read(sdk, DralatecTracebackImpl.class, "adController");
        // If several FacebookConnectors were created, the last one in the list is kept.
        for (Object each : (List<?>) read(manager, ConnectorManager.class, "connectors")) {
            if (each instanceof FacebookConnector) {
                connector = (FacebookConnector) each;
            }
        }
        // The expander only records each event's data and returns null.
        manager.getAdTracker().addExpander((name, data) -> {
            trackerEvents.add(data);
            return null;
        });
    }

    @Test
    public void connectorStartsEveryIntegrationDespiteEmptiedStrings() throws Exception {
        List<String> kinds = new ArrayList<>();
        // adListeners is declared on DralatecConnector, so it is read through that class; read()
        // does not look in superclasses.
        for (Object each : (List<?>) read(connector, DralatecConnector.class, "adListeners")) {
            kinds.add(each.getClass().getSimpleName());
        }
        // NativeAdListener is in the SDK, so the native-listener integration is added too.
        assertEquals("[FacebookAdIntegration, FacebookBannerTracker, FacebookAdImpressionListener, "
                + "FacebookAdErrorListener]", kinds.toString());
        // Hidden names read "", and the stand-in's version classes hold no version.
        assertEquals("", connector.getConnectorName());
        assertNull(connector.getSdkVersion());
    }

    @Test
    public void interstitialDisplayClickDismissAndClose() throws Exception {
        // The integration that handles the interstitial activity's display and close events and
        // wraps the ad's listener.
        FacebookAdIntegration integration = listener(FacebookAdIntegration.class);
        // The SDK's activity; the extra that tells the ad's kind has a hidden key and hidden kind values (all "").
        InterstitialActivity activity = Robolectric.buildActivity(InterstitialActivity.class,
                new Intent(app, InterstitialActivity.class).putExtra("", "")).setup().get();
        InterstitialAdListener appListener = interstitialListener();
        // The app's listener is installed before the display event, so the integration has a
        // listener to wrap and later restore.
        activity.ad = new InterstitialAd(activity, "inter-placement");
        activity.ad.setAdListener(appListener);

        // The params are (null, activity): the activity must be the second param, the slot in
        // which the activity hook passes it.
        fire(integration, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, json("i1"), null, activity);
        awaitApp("displayed INTERSTITIAL");
        // On display the integration replaces the ad's adListener with its AdListenerDelegate; the
        // loop waits until that swap is visible.
        await(() -> read(activity.ad, InterstitialAd.class, "adListener") instanceof FacebookAdIntegration.AdListenerDelegate);

        InterstitialAdListener sdkListener = (InterstitialAdListener) read(activity.ad, InterstitialAd.class, "adListener");
        // Called as the SDK would call it. The click must reach the tracker with a click source
        // and also be forwarded to appListener, which sdkCallbacks confirms.
        sdkListener.onAdClicked(activity.ad);
        await(() -> clicks(Advertising.AdType.INTERSTITIAL) == 1);
        // Dismissing puts the app's own listener back.
        sdkListener.onInterstitialDismissed(activity.ad);
        await(() -> read(activity.ad, InterstitialAd.class, "adListener") == appListener);
        assertEquals("[clicked inter-placement, dismissed inter-placement]", sdkCallbacks.toString());

        // The close event goes through the same integration and must produce the app's closed
        // callback for the interstitial.
        fire(integration, LocalEventConsts.EVENT_INTG_AD_CLOSED, json("i1"), null, activity);
        awaitApp("closed INTERSTITIAL");
    }

    @Test
    public void bannerDisplayAndClickCountedOnce() throws Exception {
        FacebookBannerTracker banner = listener(FacebookBannerTracker.class);
        // The web view is placed inside the AdView and is the view the banner events are fired
        // with; the tracker reaches the AdView's listener from it.
        AdView adView = new AdView(app, "banner-placement");
        WebView webView = new WebView(app);
        adView.addView(webView);
        com.facebook.ads.AdListener appListener = appAdListener();
        // The app's listener, which the banner tracker must wrap once and keep as the wrapper's
        // delegate.
        adView.setAdListener(appListener);

        fire(banner, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, json("b1"), webView);
        awaitApp("displayed BANNER");
        await(() -> read(adView, AdView.class, "adListener") instanceof FacebookBannerTracker.AdListenerWrapper);
        // A second display does not wrap the wrapper.
        fire(banner, LocalEventConsts.EVENT_INTG_AD_DISPLAYED, json("b1"), webView);
        // settle runs a fixed number of frames, because here the test checks that nothing changed
        // and has no condition to wait for.
        settle();
        FacebookBannerTracker.AdListenerWrapper wrapper =
                (FacebookBannerTracker.AdListenerWrapper) read(adView, AdView.class, "adListener");
        // The delegate is still the app's listener, not a wrapper, so the repeated display did not
        // wrap twice.
        assertSame(appListener, read(wrapper, FacebookBannerTracker.AdListenerWrapper.class, "delegate"));

        // The web view reported the click with the SDK's own click URL (the hidden prefixes read ""): the SDK's
        // click callback for it is not counted again, the next one is.
        fire(banner, LocalEventConsts.EVENT_INTG_AD_CLICKED,
                json("b1").put(LocalEventConsts.EVENT_KEY_CLICK_URL, "https://www.facebook.com/ads/click"), webView);
        // Trace: after the web view's click event, the first SDK click leaves the BANNER click
        // count at 0, and the second raises it to 1. Both SDK clicks still reach the app, so
        // sdkCallbacks holds two entries.
        settle();
        wrapper.onAdClicked(adView);
        settle();
        assertEquals(0, clicks(Advertising.AdType.BANNER));
        wrapper.onAdClicked(adView);
        await(() -> clicks(Advertising.AdType.BANNER) == 1);
        assertEquals("[clicked banner-placement, clicked banner-placement]", sdkCallbacks.toString());
    }

    @Test
    public void nativeImpressionOnceAndClickWithCachedDestination() throws Exception {
        FacebookAdErrorListener integration = listener(FacebookAdErrorListener.class);
        // NativeWrapper is an inner class, so it is created on the integration instance and wraps
        // the app's listener.
        NativeAdListener wrapper = integration.new NativeWrapper(appAdListener());
        NativeAd ad = new NativeAd();

        // Two impressions of the same ad: the tracker must get one NATIVE event, while both are
        // forwarded to the app, as the later sdkCallbacks check shows.
        wrapper.onLoggingImpression(ad);
        wrapper.onLoggingImpression(ad);
        awaitApp("displayed NATIVE");
        settle();
        assertEquals(1, count(Advertising.AdType.NATIVE));
        // The native wrapper reports the ad's destination link as the event's destination URL.
        assertEquals(ad.destination.toString(), last().optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL));

        wrapper.onAdClicked(ad);
        // The click adds the second NATIVE event, again carrying the ad's destination.
        await(() -> count(Advertising.AdType.NATIVE) == 2);
        assertEquals(ad.destination.toString(), last().optString(LocalEventConsts.EVENT_KEY_DESTINATION_URL));
        assertEquals("[impression native-placement, impression native-placement, clicked native-placement]",
                sdkCallbacks.toString());

        // A banner's impression reaching a native wrapper is refused.
        AdView adView = new AdView(app, "banner-placement");
        // An AdView is not a native ad, so the wrapper must not track it as any banner event.
        wrapper.onLoggingImpression(adView);
        settle();
        assertEquals(0, count(Advertising.AdType.BANNER));
    }

    @Test
    public void aPlacementIdIsFoundInAPlainStringField() throws Exception {
        // the id pattern is a hidden string that reads "", so here only an empty id matches it
        assertEquals("", listener(FacebookBannerTracker.class).findFieldValue(new OlderAd()));
    }

    @Test
    public void anOlderClickReceiverUnregistersItselfOnly() throws Exception {
        FacebookAdIntegration integration = listener(FacebookAdIntegration.class);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        BroadcastReceiver older = integration.new AdActionReceiver("older-placement");
        BroadcastReceiver newer = integration.new AdActionReceiver("newer-placement");
        broadcasts.registerReceiver(older, new IntentFilter("older-ad"));
        broadcasts.registerReceiver(newer, new IntentFilter("newer-ad"));
        write(integration, FacebookAdIntegration.class, "clickReceiver", newer);
        // unregisterReceiver2 is private, so it is called through reflection with the application
        // context and the older receiver.
        Method unregister = FacebookAdIntegration.class.getDeclaredMethod("unregisterReceiver2",
                Context.class, BroadcastReceiver.class);
        unregister.setAccessible(true);
        unregister.invoke(integration, app, older);
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches the action,
        // so these two asserts show that only older was removed.
        assertFalse(broadcasts.sendBroadcast(new Intent("older-ad")));
        assertTrue(broadcasts.sendBroadcast(new Intent("newer-ad")));
    }

    /** An ad of an older SDK, without getPlacementId(): its id stands in a field. */
    static final class OlderAd {
        private final String placementId = "";
    }

    /** The SDK's full-screen activity, here holding the interstitial it shows. */
    public static class InterstitialActivity extends AudienceNetworkActivity {
        /**
         * Set by the test after the activity is built; the interstitial test installs the app's
         * listener on it.
         */
        InterstitialAd ad;
    }

    /** A native ad of the SDK with its destination link. */
    static final class NativeAd implements Ad {
        /**
         * The tests expect this link back as the destination URL of both native events.
         */
        final Uri destination = Uri.parse("https://advertiser.example/app");

        @Override
        public String getPlacementId() {
            return "native-placement";
        }
    }

    /**
     * Only dismiss and click are recorded, the two callbacks the interstitial test expects to be
     * forwarded.
     */
    private InterstitialAdListener interstitialListener() {
        return new InterstitialAdListener() {
            public void onInterstitialDisplayed(Ad ad) {
            }

            public void onInterstitialDismissed(Ad ad) {
                sdkCallbacks.add("dismissed " + ad.getPlacementId());
            }

            public void onError(Ad ad, AdError adError) {
            }

            public void onAdLoaded(Ad ad) {
            }

            public void onAdClicked(Ad ad) {
                sdkCallbacks.add("clicked " + ad.getPlacementId());
            }

            public void onLoggingImpression(Ad ad) {
            }
        };
    }

    /**
     * Serves as the banner's app listener and as the listener the native wrapper forwards to, so
     * it records clicks and impressions.
     */
    private NativeAdListener appAdListener() {
        return new NativeAdListener() {
            public void onError(Ad ad, AdError adError) {
            }

            public void onAdLoaded(Ad ad) {
            }

            public void onAdClicked(Ad ad) {
                sdkCallbacks.add("clicked " + ad.getPlacementId());
            }

            public void onLoggingImpression(Ad ad) {
                sdkCallbacks.add("impression " + ad.getPlacementId());
            }
        };
    }

    /**
     * Returns the first registered integration of the given type, or fails the test when the
     * connector registered none.
     */
    private <T> T listener(Class<T> type) throws Exception {
        for (Object each : (List<?>) read(connector, DralatecConnector.class, "adListeners")) {
            if (type.isInstance(each)) {
                return type.cast(each);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Fires the integration's local event as the activity hook or the injected web-view JS does. */
    private static void fire(ConnectorAdListener listener, String prefix, JSONObject json, Object... params)
            throws Exception {
        // Picks the shortest registered event name that starts with the prefix, since several
        // names can share one. For example, with names "P" and "P_X" and prefix "P", "P" is
        // chosen. If nothing matches, key stays null and the call below fails.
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

    /** The event data the hook hands over: the ad's hash and its destination. */
    private static JSONObject json(String adHash) throws Exception {
        return new JSONObject().put(LocalEventConsts.EVENT_KEY_AD_HASH, adHash)
                .put(LocalEventConsts.EVENT_KEY_DESTINATION_URL, "https://advertiser.example/" + adHash);
    }

    /**
     * Counts every tracked event of the ad type. The default of -1 makes an event without an ad
     * type match no type whose value is not -1. The list is copied before iteration, so appends
     * made meanwhile do not disturb the loop.
     */
    private int count(Advertising.AdType adType) {
        int n = 0;
        for (JSONObject event : new ArrayList<>(trackerEvents)) {
            n += event.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE, -1) == adType.getValue() ? 1 : 0;
        }
        return n;
    }

    /** Click events at the AdTracker: the interstitial's and banner's SDK clicks carry a click source. */
    private int clicks(Advertising.AdType adType) {
        int n = 0;
        for (JSONObject event : new ArrayList<>(trackerEvents)) {
            n += event.optInt(LocalEventConsts.EVENT_KEY_AD_TYPE, -1) == adType.getValue()
                    && event.has(LocalEventConsts.EVENT_KEY_CLICK_SOURCE) ? 1 : 0;
        }
        return n;
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been tracked yet.
     */
    private JSONObject last() {
        return trackerEvents.get(trackerEvents.size() - 1);
    }

    private void awaitApp(final String event) throws Exception {
        await(() -> appEvents.contains(event));
    }

    /**
     * Checks the condition first and runs one frame after each miss. The 20-second deadline is
     * checked only after a false result, so a condition that is already true never waits.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            frame();
        }
    }

    // Moves the clock by a frame, so that a paused frame (a pending layout pass holds the main queue) runs too.
    private static void frame() throws Exception {
        // idleFor advances the paused looper's clock by 17 ms, about one 60 Hz frame, and runs
        // what became due. The real 20 ms sleep gives work outside the main looper time to
        // progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        Thread.sleep(20);
    }

    /**
     * Ten frames, about 170 ms of looper time, for asserts that something did not happen.
     */
    private static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            frame();
        }
    }

    /**
     * getDeclaredField finds only fields declared on exactly that class, so callers pass the
     * declaring class, such as ConnectorAdListener for registeredEvents.
     */
    private static Object read(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * A null target writes a static field, as startSdk does to clear the singleton.
     */
    private static void write(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
