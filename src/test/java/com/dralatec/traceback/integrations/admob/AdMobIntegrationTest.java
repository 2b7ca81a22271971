/*
 * Checks the AdMob connector end to end under Robolectric. setUp resets the SDK singleton and
 * initializes it, then polls until the connector's AdMobRewardedVideoIntegration can be found by
 * reflection. It attaches an event expander that records every event the tracker passes to it.
 * Each test calls the integration's listener wrappers directly, settles, and compares what the
 * app's listeners saw with what reached the tracker. The reflection helpers find private fields by
 * type name, so they depend on how the SDK lays out its fields.
 */
package com.dralatec.traceback.integrations.admob;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorEventExpander;
import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.ads.DralatecTracebackImpl;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * With the stand-in AdMob SDK present the SDK's ConnectorManager starts the AdMobConnector; an ad and a rewarded
 * video played through the listener wrappers the AdMob SDK calls give click and reward events at the AdTracker (seen
 * by an event expander) and reach the app's own AdMob listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class AdMobIntegrationTest {
    /**
     * Both lists are filled from callbacks the SDK makes and read by the test after settle;
     * synchronized wrappers make adds from other threads visible to the test's reads.
     */
    private final List<String> appCalls = Collections.synchronizedList(new ArrayList<String>());
    private final List<JSONObject> trackerEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
    private AdMobRewardedVideoIntegration integration;

    @Before
    public void setUp() throws Exception {
        // the SDK's frame loop posts a frame callback on every frame: frames run only when the clock is advanced
        ShadowChoreographer.setPaused(true);
        // Clearing the static instance field means getInstance below does not hand back the object
        // an earlier test shut down.
        Field instance = DralatecTracebackImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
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
        DralatecTraceback.getInstance().initialize(app, "test-tenant",
                new DralatecConfig.Builder().setUserId("test-user").build());
        // The connector shows up only after initialize has done its work, so setUp polls for up to
        // 30 s, settling between tries; if it never appears, the assertion below fails the setup.
        long end = System.currentTimeMillis() + 30000;
        while (integration == null && System.currentTimeMillis() < end) {
            settle();
            integration = findIntegration();
        }
        assertNotNull("the SDK's AdMobConnector added its integration", integration);
        integration.addEventExpander(new ConnectorEventExpander() {
            @Override
            public JSONObject getDataToExpand(String eventName, JSONObject eventData) {
                trackerEvents.add(eventData);
                return null;
            }
        });
    }

    @After
    public void tearDown() {
        DralatecTraceback.getInstance().shutdown();
    }

    @Test
    public void ad_playedThroughForwardingAdListener_givesClickAtTrackerAndReachesAppListener() throws Exception {
        AppAdListener appListener = new AppAdListener();
        // The inner-class constructor takes a WebView, the ad's JSON with ad_hash and click_url,
        // the app's listener, a unit string and the ad type.
        AdMobAdListenerBase.ForwardingAdListener wrapper = integration.new ForwardingAdListener(
                new WebView(RuntimeEnvironment.getApplication()),
                new JSONObject().put("ad_hash", "a1").put("click_url", "https://example.com/c"), appListener,
                "unit-1", Advertising.AdType.INTERSTITIAL);
        wrapper.onAdLoaded();
        wrapper.onAdOpened();
        wrapper.onAdLeftApplication();
        wrapper.onAdClosed();
        // All five calls must reach the app listener in this order, yet the tracker must see
        // exactly one event, carrying the ad's hash, click URL and the type's int value.
        wrapper.onAdFailedToLoad(3);
        settle();

        assertEquals(Arrays.asList("onAdLoaded", "onAdOpened", "onAdLeftApplication", "onAdClosed",
                "onAdFailedToLoad 3"), appListener.calls);
        assertEquals(1, trackerEvents.size());
        JSONObject click = trackerEvents.get(0);
        assertEquals("a1", click.getString("ad_hash"));
        assertEquals("https://example.com/c", click.getString("click_url"));
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), click.getInt("ad_type"));
    }

    @Test
    public void rewardedVideo_playedThroughRewardListenerWrapper_givesStartAndRewardAtTracker() throws Exception {
        AppRewardListener appListener = new AppRewardListener();
        // All eight callbacks must reach the app listener unchanged and in order, with the
        // reward's amount and type and the error code intact.
        AdMobRewardedVideoIntegration.RewardListenerWrapper wrapper = integration.new RewardListenerWrapper(appListener);
        wrapper.onRewardedVideoAdLoaded();
        wrapper.onRewardedVideoAdOpened();
        wrapper.onRewardedVideoStarted();
        wrapper.onRewardedVideoCompleted();
        wrapper.onRewarded(new Reward(10, "coins"));
        wrapper.onRewardedVideoAdLeftApplication();
        wrapper.onRewardedVideoAdClosed();
        wrapper.onRewardedVideoAdFailedToLoad(2);
        settle();

        assertEquals(Arrays.asList("loaded", "opened", "started", "completed", "rewarded 10 coins", "left",
                "closed", "failed 2"), appListener.calls);
        // Only two reach the tracker: first an event with no reward (the video start), then one
        // with reward 10 and reward_type coins.
        assertEquals(2, trackerEvents.size());
        assertFalse("video start", trackerEvents.get(0).has("reward"));
        assertEquals(10, trackerEvents.get(1).getInt("reward"));
        assertEquals("coins", trackerEvents.get(1).getString("reward_type"));
    }

    @Test
    public void wrappersWithoutAdDataOrAppListener_andCloseOfNoShownAd_sendOnlyWhatTheyHave() throws Exception {
        // Every argument but the type is null: the calls must not throw and, with no ad data, must
        // send no click.
        AdMobAdListenerBase.ForwardingAdListener noData = integration.new ForwardingAdListener(null, null, null,
                null, Advertising.AdType.BANNER);
        noData.onAdLeftApplication();
        noData.onAdClosed();
        // A close for hash a2, an ad never displayed, is fired straight into the integration's
        // registered handler and must not give a tracker event either.
        fireLocalEvent(LocalEventConsts.EVENT_INTG_AD_CLOSED, new JSONObject().put("ad_hash", "a2"));
        settle();
        assertTrue("no click without ad data, no close without a displayed ad", trackerEvents.isEmpty());

        // With no app listener the reward still reaches the tracker. appCalls staying empty shows
        // the app's AdListener was not called by any step here, the fired close included.
        integration.new RewardListenerWrapper(null).onRewarded(new Reward(1, "life"));
        settle();
        assertEquals(1, trackerEvents.size());
        assertEquals("life", trackerEvents.get(0).getString("reward_type"));
        assertTrue(appCalls.isEmpty());
    }

    @Test
    public void adMetadataWithAnEmptyLinkGivesNoPackageInfo() {
        // the link's patterns are hidden strings that read "", so the String field holding "" is taken as the link
        assertNull(integration.buildPackageInfo(new AdMetadata()));
    }

    /** Ad metadata whose link is empty. */
    private static final class AdMetadata {
        private final String link = "";
    }

    // ------------------------------------------------------------------

    @SuppressWarnings("unchecked")
    private void fireLocalEvent(String prefix, JSONObject json, Object... params) throws Exception {
        // Reads the private registeredEvents map declared on ConnectorAdListener from the
        // integration and calls the handler under the prefix directly; an unregistered prefix
        // gives null and the call throws.
        Field field = com.dralatec.traceback.ConnectorAdListener.class.getDeclaredField("registeredEvents");
        field.setAccessible(true);
        Map<String, LocalEvent> events = (Map<String, LocalEvent>) field.get(integration);
        events.get(prefix).onEvent(json, params);
        settle();
    }

    private static AdMobRewardedVideoIntegration findIntegration() throws Exception {
        // Follows the SDK's ConnectorManager field, then the manager's List field of connectors;
        // it returns null while either is missing, so setUp keeps polling.
        DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        Object manager = valueOfType(sdk, "ConnectorManager");
        Object connectors = manager == null ? null : valueOfType(manager, "List");
        if (connectors == null) {
            return null;
        }
        // Iterates a copy of the connector list rather than the live one; in an AdMobConnector,
        // its List field holds the listeners searched for the integration.
        for (Object connector : new ArrayList<Object>((List<?>) connectors)) {
            if (connector instanceof AdMobConnector) {
                for (Object listener : (List<?>) valueOfType(connector, "List")) {
                    if (listener instanceof AdMobRewardedVideoIntegration) {
                        return (AdMobRewardedVideoIntegration) listener;
                    }
                }
            }
        }
        return null;
    }

    // The value of the first field of the object's classes whose type has the simple name.
    private static Object valueOfType(Object object, String typeName) throws Exception {
        // Walks from the object's own class up through its superclasses, comparing simple names
        // only, so any field typed List matches whatever its elements; it returns null when no
        // class has one.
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
        // Twenty rounds of 20 ms looper time and a 25 ms real sleep give about 400 ms of
        // main-looper time and at least 500 ms for background threads, with no check that they
        // finished.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(25);
        }
    }

    /**
     * Records each AdMob callback as a string in call order, the error code included, so a test
     * can compare the whole sequence.
     */
    private static final class AppAdListener extends com.google.android.gms.ads.AdListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            calls.add("onAdLoaded");
        }

        @Override
        public void onAdOpened() {
            calls.add("onAdOpened");
        }

        @Override
        public void onAdLeftApplication() {
            calls.add("onAdLeftApplication");
        }

        @Override
        public void onAdClosed() {
            calls.add("onAdClosed");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            calls.add("onAdFailedToLoad " + errorCode);
        }
    }

    /**
     * Same for the rewarded-video callbacks under short names; onRewarded writes the amount and
     * type, as in rewarded 10 coins.
     */
    private static final class AppRewardListener implements RewardedVideoAdListener {
        final List<String> calls = new ArrayList<>();

        @Override public void onRewardedVideoAdLoaded() { calls.add("loaded"); }
        @Override public void onRewardedVideoAdOpened() { calls.add("opened"); }
        @Override public void onRewardedVideoStarted() { calls.add("started"); }
        @Override public void onRewardedVideoAdClosed() { calls.add("closed"); }
        @Override public void onRewarded(RewardItem reward) { calls.add("rewarded " + reward.getAmount() + " " + reward.getType()); }
        @Override public void onRewardedVideoAdLeftApplication() { calls.add("left"); }
        @Override public void onRewardedVideoAdFailedToLoad(int errorCode) { calls.add("failed " + errorCode); }
        @Override public void onRewardedVideoCompleted() { calls.add("completed"); }
    }

    /**
     * A fixed RewardItem whose amount and type the tests read back from both the app listener and
     * the tracker event.
     */
    private static final class Reward implements RewardItem {
        private final int amount;
        private final String type;

        Reward(int amount, String type) {
            this.amount = amount;
            this.type = type;
        }

        @Override
        public int getAmount() {
            return amount;
        }

        @Override
        public String getType() {
            return type;
        }
    }
}
