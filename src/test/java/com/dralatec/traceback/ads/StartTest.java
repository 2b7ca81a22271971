/*
 * Tests the SDK's start under Robolectric: initialize with a tenant and a user id, repeated and
 * refused starts, a start with version validation, and starts that fall back to the advertising
 * id. It also tests the storage, session and network helpers the start relies on. Each test begins
 * from a cleared SDK singleton and cleared cached device ids. It waits on the worker thread either
 * by polling initialized or by posting a marker task and awaiting it. Private parts are read
 * through DralatecTracebackImpl's static getters and through SdkTestSupport's reflection.
 */
package com.dralatec.traceback.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.UidReadyCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The start of the SDK, the advertising id, and the storage and settings rules the start rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The Robolectric application of the current test, taken again in each setUp.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Frames are paused first, so idling the main looper later does not run an endless frame
        // loop.
        SdkTestSupport.pauseFrames();
        // Cleared so that each test's initialize works on a new SDK instance.
        SdkTestSupport.setStatic(DralatecTracebackImpl.class, "instance", null);
        // the advertising id and the android id are cached per process
        SdkTestSupport.setStatic(DeviceInfo.class, "advertisingId", null);
        SdkTestSupport.setStatic(DeviceInfo.class, "androidId", null);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Unlike startSdk, this also idles the main looper on every 20 ms poll, so start-up steps that
     * wait for main-thread work can go on; after ten seconds it returns the SDK as it is.
     */
    private static DralatecTracebackImpl awaitInit() throws Exception {
        DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        long end = System.currentTimeMillis() + 10000;
        while (!sdk.initialized && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return sdk;
    }

    /** Waits until the worker thread has run everything posted before now. */
    private static void drainWorker() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        MainThread.postToWorker(done::countDown);
        // The result of await is asserted, so a worker that stays stuck fails the test instead of
        // letting later checks read stale state.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void initializeRunsInitTaskToTheEndAndRefusesRepeats() throws Exception {
        DralatecConfig config = new DralatecConfig.Builder().setUserId("user-1").build();
        DralatecTraceback.getInstance().initialize(app, "tenant-1", config);
        DralatecTracebackImpl sdk = awaitInit();

        assertTrue(sdk.initialized);
        assertNotNull(DralatecTracebackImpl.getSessionManager(sdk));
        assertNotNull(DralatecTracebackImpl.getRemoteValueLoader(sdk));
        assertNotNull(DralatecTracebackImpl.getConnectorManager(sdk));
        assertNotNull(DralatecTracebackImpl.getReporter(sdk));
        AdConfig adConfig = DralatecTracebackImpl.getAdConfig(sdk);
        assertNotNull(adConfig);
        // The tenant passed to initialize is stored as the settings' api key.
        assertEquals("tenant-1", DralatecTracebackImpl.getSettings(sdk).getApiKey());
        assertEquals("user-1", DralatecTracebackImpl.getSettings(sdk).getUserId());

        // a second initialize is refused: nothing is rebuilt
        DralatecTraceback.getInstance().initialize(app, "tenant-2",
                new DralatecConfig.Builder().setUserId("user-2").build());
        // Any work the second initialize queued on the worker has run before the checks below.
        drainWorker();
        // assertSame demands the very same AdConfig object, so even an equal but rebuilt one would
        // fail.
        assertSame(adConfig, DralatecTracebackImpl.getAdConfig(sdk));
        assertEquals("tenant-1", DralatecTracebackImpl.getSettings(sdk).getApiKey());

        // after shutdown every initialize is refused
        sdk.shutdown();
        // The original config is reused, so only the shutdown can explain why this start is
        // refused.
        DralatecTraceback.getInstance().initialize(app, "tenant-3", config);
        drainWorker();
        assertSame(adConfig, DralatecTracebackImpl.getAdConfig(sdk));
        assertEquals("tenant-1", DralatecTracebackImpl.getSettings(sdk).getApiKey());
    }

    @Test
    public void initializeWithVersionValidationLeavesOutTheConnectorsItCannotCheck() throws Exception {
        DralatecTraceback.getInstance().initialize(app, "tenant-1",
                new DralatecConfig.Builder().setUserId("user-1").setValidateVersions(true).build());
        DralatecTracebackImpl sdk = awaitInit();
        assertTrue(sdk.initialized);
        // MoPub's versions are hidden strings (""): comparing them fails, and that connector alone is left out
        ConnectorManager manager = DralatecTracebackImpl.getConnectorManager(sdk);
        List<String> started = new ArrayList<>();
        // The private connectors list holds the connectors that were started, in their order.
        for (Object connector : (List<?>) SdkTestSupport.getField(manager, "connectors")) {
            started.add(connector.getClass().getSimpleName());
        }
        // The comparison is exact: exactly these two simple names, in this order.
        assertEquals(List.of("FacebookConnector", "AdMobConnector"), started);
        // The errors JSON is also the assertion message, so a failure shows what was recorded.
        assertTrue(manager.getErrorsJson().toString(), manager.getErrorsJson().toString().contains("NumberFormatException"));
    }

    @Test
    public void initializeRefusesEmptyTenantAndEmptyUserId() throws Exception {
        DralatecTraceback.getInstance().initialize(app, "",
                new DralatecConfig.Builder().setUserId("user-1").build());
        // Each call breaks one rule on its own, so the checks below prove that each rule alone
        // refuses the start.
        DralatecTraceback.getInstance().initialize(app, "tenant-1",
                new DralatecConfig.Builder().setUserId("").build());
        drainWorker();
        DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        assertFalse(sdk.initialized);
        assertNull(DralatecTracebackImpl.getAdConfig(sdk));
        // The settings never received a tenant, so the api key is still null.
        assertNull(DralatecTracebackImpl.getSettings(sdk).getApiKey());
    }

    private String fetchAdvertisingId() throws Exception {
        CountDownLatch ready = new CountDownLatch(1);
        // The callback may run on another thread, so the latch and the AtomicReference carry its
        // value back to the test thread.
        AtomicReference<String> id = new AtomicReference<>();
        DralatecTraceback.getInstance().getGAIDWithFallbackAsync(app, new UidReadyCallback() {
            @Override
            public void onUidReady(String uid) {
                id.set(uid);
                ready.countDown();
            }
        });
        // Fails when no callback arrives within ten seconds, instead of returning null.
        assertTrue(ready.await(10, TimeUnit.SECONDS));
        return id.get();
    }

    @Test
    public void advertisingIdComesFromTheFallbackChain() throws Exception {
        // no Play services, no advertising id setting, the android id key is hidden: the chain ends in ""
        assertEquals("", fetchAdvertisingId());

        // the platform's advertising id setting is the second source
        SdkTestSupport.setStatic(DeviceInfo.class, "advertisingId", null);
        // Robolectric's settings provider keeps this secure setting for the current test only.
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "ad-id-1");
        assertEquals("ad-id-1", fetchAdvertisingId());
    }

    @Test
    public void initializeWithoutUserIdStartsWithTheAdvertisingId() throws Exception {
        Settings.Secure.putString(app.getContentResolver(), "advertising_id", "ad-id-2");
        // The overload without a config has no user id, which makes the start look for an
        // advertising id.
        DralatecTraceback.getInstance().initialize(app, "tenant-1");
        DralatecTracebackImpl sdk = awaitInit();
        assertTrue(sdk.initialized);
        assertTrue(DralatecTracebackImpl.getSettings(sdk).isAdvertisingIdMode());
        // In advertising id mode the advertising id becomes the user id.
        assertEquals("ad-id-2", DralatecTracebackImpl.getSettings(sdk).getUserId());
    }

    @Test
    public void initializeWithoutUserIdStopsWhenNoIdIsFound() throws Exception {
        DralatecTraceback.getInstance().initialize(app, "tenant-1");
        // The test's own fetch waits until the fallback chain has answered "" before the SDK's
        // state is checked.
        assertEquals("", fetchAdvertisingId());
        Thread.sleep(500); // the SDK's own fetch runs on a thread of its own
        drainWorker();
        assertFalse(DralatecTracebackImpl.getInstance().initialized);
    }

    @Test
    public void asyncStoreQueriesByPrefixAndPersists() throws Exception {
        // Store named start-test; entries persist under this name.
        AsyncStore store = new AsyncStore(app, "start-test", "");
        store.putPlain("event.1", "a");
        store.putPlain("event.2", "b");
        store.putPlain("other.1", "c");
        // Prefix matching keeps event.1 and event.2 and leaves out other.1, so there are 2
        // entries.
        assertEquals(2, store.getAll("event.").size());
        assertEquals("b", store.getAll("event.").get("event.2"));
        assertEquals(2, store.countPlain("event."));
        // The limit caps the 2 matches at 1.
        assertEquals(1, store.getAllLimited("event.", 1).size());
        store.removePlain("event.1");
        assertNull(store.getPlain("event.1"));
        assertEquals(1, store.countPlain("event."));

        // another store of the same name sees the entries; a store of another name does not
        assertEquals("c", new AsyncStore(app, "start-test", "").getPlain("other.1"));
        assertNull(new AsyncStore(app, "start-test-2", "").getPlain("other.1"));

        // putWithTimestamp records when the value was written, which isExpired then measures
        // against a maximum age in ms.
        store.putWithTimestamp("value", "v");
        assertFalse(store.isExpired("value", 60000));
        // A maximum age of 0 counts as expired even right after the put, and a key that was never
        // stored is always expired.
        assertTrue(store.isExpired("value", 0));
        assertTrue(store.isExpired("missing", 60000));
    }

    @Test
    public void sessionListenersFollowTheRefreshRules() throws Exception {
        DralatecTraceback.getInstance().initialize(app, "tenant-1",
                new DralatecConfig.Builder().setUserId("user-1").build());
        SessionManager manager = DralatecTracebackImpl.getSessionManager(awaitInit());
        List<String> calls = new ArrayList<>();
        // The second argument picks the kind: false for a listener called once at the next
        // refresh, true for one called on every refresh.
        manager.addListener(m -> calls.add("next"), false);
        manager.addListener(m -> calls.add("every"), true);
        shadowOf(Looper.getMainLooper()).idle();
        // no settings yet: the request stops at its hidden URL, so both wait
        assertTrue(calls.isEmpty());

        manager.drainListeners();
        shadowOf(Looper.getMainLooper()).idle();
        // First drain: the once listener and the every listener run. Second drain: only the every
        // listener runs, since the once listener was dropped after its call. That gives next,
        // every, every.
        manager.drainListeners();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("next", "every", "every"), calls);

        // once settings are loaded a new listener is called at once
        manager.addListener(m -> calls.add("late"), false);
        shadowOf(Looper.getMainLooper()).idle();
        // The late listener's call is the last entry, after those of the earlier drains.
        assertEquals("late", calls.get(calls.size() - 1));

        // the settings getters fall back to their defaults on an empty payload
        manager.setPayload(new JSONObject());
        // The default refresh interval is 12 h: 12 × 3600 × 1000 = 43,200,000 ms, which fits in an
        // int.
        assertEquals(12 * 3600 * 1000, manager.getRefreshInterval());
        // Empty payload: a 5000 ms timeout and the debug flag on.
        assertEquals(5000, manager.getTimeout());
        assertTrue(manager.isDebugFlag());
    }

    @Test
    public void cacheManagerRefusesEmptyUrlsAndClosedRequests() throws Exception {
        CacheManager manager = new CacheManager(app);
        List<String> calls = new ArrayList<>();
        HttpListener listener = new HttpListener() {
            @Override
            public void onResponse(HttpResponse response) {
                calls.add("response");
            }

            @Override
            public void onError(HttpResponse response, String error) {
                calls.add("error");
            }
        };
        // An empty URL is refused before any request is made.
        manager.fetch("", new JSONObject(), listener);
        manager.close();
        // After close even a valid URL is refused.
        manager.fetch("http://localhost:1/", new JSONObject(), listener);
        // The sleep gives a request on another thread time to answer, and idling delivers anything
        // posted to the main looper; neither a response nor an error may arrive.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.isEmpty());
    }
}
