/*
 * Robolectric tests that drive the SDK through its public calls and then count what lands in its
 * store. Internal state, such as the settings, the AdConfig queue and in-flight batch, and the
 * local event payloads, is read through package access and reflection. start resets the singleton
 * and waits for initialization, drain runs all pending work, and stored counts the JSON envelopes.
 * Most tests therefore take a count, make a call and compare. The lower-level tests build the
 * transport, the record type, the local event manager and the event store on their own.
 */
package com.dralatec.traceback.ads;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dralatec.traceback.DralatecConfig;
import com.dralatec.traceback.DralatecTraceback;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LocalEventManager;

import org.json.JSONObject;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's event calls (user id, extra ids, tags, purchase, consent, shutdown) and the event engine under them:
 * store, batches, retries, error events and the debug re-broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    /**
     * Exactly 50 characters. The tag test shows that a tag of this length is sent and that one of
     * 51 is dropped.
     */
    private static final String TAG_50 = "12345678901234567890123456789012345678901234567890";

    private DralatecTracebackImpl sdk;

    private DralatecTraceback start(boolean debug) throws Exception {
        // Clearing the static instance makes every start build a new SDK, so no state from an
        // earlier test, or from an earlier round of a loop, carries over.
        SdkTestSupport.setStatic(DralatecTracebackImpl.class, "instance", null);
        if (debug) {
            // In debug mode the consent flag is set on the new instance before initialize runs.
            DralatecTracebackImpl.getInstance().setConsentFlag(true);
        }
        Application app = RuntimeEnvironment.getApplication();
        DralatecTraceback.getInstance().initialize(app, "test-tenant",
                new DralatecConfig.Builder().setUserId("user-1").build());
        sdk = DralatecTracebackImpl.getInstance();
        // Initialization finishes on other threads. The loop idles the main looper every 20 ms for
        // up to 10 seconds, and the assert then fails if the SDK is still not initialized.
        long end = System.currentTimeMillis() + 10000;
        while (!sdk.initialized && System.currentTimeMillis() < end) {
            idleMain();
            Thread.sleep(20);
        }
        assertTrue(sdk.initialized);
        drain();
        return DralatecTraceback.getInstance();
    }

    // the frame loop of ad tracking asks for every next frame; with the Choreographer paused, frames come only
    // when the clock is moved on, so running the main looper's due work ends
    private static void idleMain() {
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the work the calls left on the main looper and on the SDK's worker, store and event-builder threads
    private void drain() throws Exception {
        ShadowChoreographer.setPaused(true);
        SdkTestSupport.drain(sdk);
    }

    // events kept in the SDK's store (their stored form is a JSON envelope)
    private int stored() throws Exception {
        drain();
        int count = 0;
        for (String value : DralatecTracebackImpl.getAsyncStore(sdk).getAll("").values()) {
            // Only values that start with a brace count as events, so other values in the store do
            // not change the count.
            if (value.startsWith("{")) {
                count++;
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    private List<JsonRecord> field(String name) throws Exception {
        // Reads a private list of the event engine by field name, such as queue or inFlight.
        return (List<JsonRecord>) SdkTestSupport.getField(DralatecTracebackImpl.getAdConfig(sdk), name);
    }

    @Test
    public void changeUserIdStoresTheIdAndQueuesTheUserReport() throws Exception {
        DralatecTraceback app = start(false);
        int before = stored();
        app.changeUserId("user-2");
        assertEquals("user-2", DralatecTracebackImpl.getSettings(sdk).getUserId());
        // One change of user id stores exactly one event, the user report.
        assertEquals(before + 1, stored());
    }

    @Test
    public void addExtraUserIdSendsOneEventPerNewId() throws Exception {
        DralatecTraceback app = start(false);
        int before = stored();
        app.addExtraUserId("extra-1");
        assertEquals(before + 1, stored());
        // A second call with the same id adds nothing; only a new id adds an event.
        app.addExtraUserId("extra-1");
        assertEquals(before + 1, stored());
        app.addExtraUserId("extra-2");
        assertEquals(before + 2, stored());
    }

    @Test
    public void tagsAreSentAndOverLongTagsDropped() throws Exception {
        DralatecTraceback app = start(false);
        int before = stored();
        app.addTags(Arrays.asList("vip"));
        app.removeTags(Arrays.asList("vip"));
        // Adding and then removing the same tag gives two events.
        assertEquals(before + 2, stored());
        // TAG_50 plus one character makes 51, so this tag is dropped and the count stays the same.
        // The next call, with exactly 50 characters, is sent.
        app.addTags(Arrays.asList(TAG_50 + "1"));
        assertEquals(before + 2, stored());
        app.addTags(Arrays.asList(TAG_50));
        assertEquals(before + 3, stored());
    }

    @Test
    public void purchaseIsSent() throws Exception {
        DralatecTraceback app = start(false);
        int before = stored();
        app.onInAppPurchaseCompleted("coins", 1.99, "EUR");
        assertEquals(before + 1, stored());
    }

    @Test
    public void consentCountryAndDebugFlagReachTheEventData() throws Exception {
        DralatecTraceback app = start(true);
        app.setUserConsent(true);
        app.overrideCountryCode("FR");
        ConfigState state = DralatecTracebackImpl.getSettings(sdk);
        assertTrue(state.hasUserConsent());
        // The device JSON is built directly from the settings to check that the overridden country
        // reaches the event data.
        JSONObject device = new DeviceJsonBuilder(RuntimeEnvironment.getApplication(), state)
                .populateDeviceInfo(null, false, false, false);
        assertEquals("FR", device.opt(JsonKeys.COUNTRY_CODE));
        // In debug mode the session manager is expected to be persistent.
        assertTrue(DralatecTracebackImpl.getSessionManager(sdk).isPersistent());
    }

    @Test
    public void shutdownSendsItsEventAndRefusesLaterCalls() throws Exception {
        DralatecTraceback app = start(false);
        int before = stored();
        app.shutdown();
        // The shutdown call itself stores one event. The later calls and a second shutdown add
        // none and leave the user id as it was at start.
        assertEquals(before + 1, stored());
        app.changeUserId("user-3");
        app.addTags(Arrays.asList("late"));
        app.onInAppPurchaseCompleted("coins", 1, "EUR");
        app.shutdown();
        assertEquals("user-1", DralatecTracebackImpl.getSettings(sdk).getUserId());
        assertEquals(before + 1, stored());
    }

    @Test
    public void refusedBeforeStartAndForEmptyIds() throws Exception {
        SdkTestSupport.setStatic(DralatecTracebackImpl.class, "instance", null);
        // A call made before initialize is refused and does not start the SDK.
        DralatecTracebackImpl.getInstance().addTags(Arrays.asList("early"));
        assertFalse(DralatecTracebackImpl.getInstance().initialized);
        DralatecTraceback app = start(false);
        int before = stored();
        // Empty ids are refused: the user id stays as it was and nothing is stored.
        app.changeUserId("");
        app.addExtraUserId("");
        assertEquals("user-1", DralatecTracebackImpl.getSettings(sdk).getUserId());
        assertEquals(before, stored());
    }

    @Test
    public void queuedEventsAreHandedOnInOneBatchAndStayStored() throws Exception {
        DralatecTraceback app = start(false);
        app.addTags(Arrays.asList("a"));
        app.addTags(Arrays.asList("b"));
        drain();
        // flush hands the queue on as one batch. The in-flight list then has the same size as the
        // queue, and its events are still in the store.
        DralatecTracebackImpl.getAdConfig(sdk).flush();
        drain();
        List<JsonRecord> batch = field("inFlight");
        assertNotNull(batch);
        assertEquals(field("queue").size(), batch.size());
        assertTrue(batch.size() >= 2);
        assertTrue(stored() >= batch.size());
    }

    @Test
    public void anUnansweredBatchIsSentAgainAfterTheInterval() throws Exception {
        start(false);
        AdConfig engine = DralatecTracebackImpl.getAdConfig(sdk);
        // An empty event is enough to put a record in the queue for sendNow to send.
        engine.send("", new JSONObject());
        drain();
        engine.sendNow();
        drain();
        List<JsonRecord> first = field("inFlight");
        assertNotNull(first);
        int kept = stored();
        // Moves the clock by exactly the cache timeout, the interval after which an unanswered
        // batch is sent again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new CacheSettings().getTimeoutMillis()));
        drain();
        List<JsonRecord> second = field("inFlight");
        assertNotNull(second);
        // A new list object that is equal in content to the first means the same records were sent
        // again. The store count stays the same because resending stores nothing new.
        assertNotSame(first, second);
        assertEquals(first, second);
        assertEquals(kept, stored());
    }

    @Test
    public void errorsBecomeEventsOncePerKind() throws Exception {
        start(true);
        int before = stored();
        ErrorLogger.logError("EventsTest", "failed", new IllegalStateException("x"), false);
        assertEquals(before + 1, stored());
        // The same error a second time adds no event, since each kind becomes an event only once.
        ErrorLogger.logError("EventsTest", "failed", new IllegalStateException("x"), false);
        assertEquals(before + 1, stored());
        // a dispatcher without session settings sends every report, each kind once
        EventDispatcher dispatcher = new EventDispatcher(DralatecTracebackImpl.getAdConfig(sdk), null);
        dispatcher.logEvent("EventsTest", "type", "group", "name");
        dispatcher.logEvent("EventsTest", "type", "group", "name");
        // The two identical reports add one event, which together with the error's makes before +
        // 2.
        assertEquals(before + 2, stored());
    }

    @Test
    public void aFailedRequestIsReportedOnTheMainThread() throws Exception {
        CacheManager transport = new CacheManager(RuntimeEnvironment.getApplication());
        // Marking the network receiver as connected lets execute run the request, which then
        // throws to produce the failure.
        SdkTestSupport.setField(transport.getNetworkReceiver(), "connected", true);
        final List<Looper> reportedOn = Collections.synchronizedList(new ArrayList<Looper>());
        transport.execute(new HttpListener() {
            @Override
            public void onResponse(HttpResponse response) {
            }

            @Override
            public void onError(HttpResponse response, String error) {
                reportedOn.add(Looper.myLooper());
            }
        }, () -> {
            throw new IllegalStateException("no network");
        });
        ShadowChoreographer.setPaused(true);
        // settleUntil waits until onError has been called; the assert then checks that it ran on
        // the main looper and only once.
        SdkTestSupport.settleUntil(() -> !reportedOn.isEmpty());
        assertEquals(Collections.singletonList(Looper.getMainLooper()), reportedOn);
    }

    @Test
    public void aRecordIsKnownByItsRequestId() {
        JsonRecord record = new JsonRecord(new RequestEnvelope(new JSONObject(), false, "request-1"));
        JsonRecord again = new JsonRecord(new RequestEnvelope(new JSONObject(), false, "request-1"));
        // Two records with different JSON objects but the same request id make one entry in a
        // HashSet, so equality and hashing go by that id.
        assertEquals(1, new HashSet<JsonRecord>(Arrays.asList(record, again)).size());
    }

    @Test
    public void eachEventIsBroadcastLocallyOnlyInDebugMode() throws Exception {
        // Runs twice. In debug mode each purchase is re-broadcast once on the local event action,
        // and without debug it is not re-broadcast at all. The receiver is removed after each
        // round so the counts of the rounds do not add up.
        for (boolean debug : new boolean[]{true, false}) {
            DralatecTraceback app = start(debug);
            final List<String> received = Collections.synchronizedList(new ArrayList<String>());
            BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    received.add(intent.getStringExtra(BroadcastKeys.EXTRA_JSON));
                }
            };
            LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication())
                    .registerReceiver(receiver, new IntentFilter(JsonKeys.LOCAL_EVENT));
            app.onInAppPurchaseCompleted("coins", 2.5, "USD");
            drain();
            assertEquals(debug ? 1 : 0, received.size());
            LocalBroadcaster.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        }
    }

    @Test
    public void aBroadcastPayloadIsReleasedByTheReceiversStillRegistered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<Object> received = Collections.synchronizedList(new ArrayList<Object>());
        LocalEvent kept = new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... params) {
                // The first extra parameter is the payload object passed after the JSON in post.
                received.add(getParam(0, params));
            }
        };
        LocalEvent gone = new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, Object... params) {
            }
        };
        LocalEventManager.register(app, "payload-event", kept);
        LocalEventManager.register(app, "payload-event", gone);
        // Unregistering one receiver must not stop delivery to the other receiver of the same
        // event.
        LocalEventManager.unregister(app, gone);
        Object payload = new Object();
        LocalEventManager.post(app, "payload-event", new JSONObject(), payload);
        // post delivers on the main looper, so the looper is idled before the check.
        idleMain();
        assertEquals(Collections.singletonList(payload), received);
        Field payloads = LocalEventManager.class.getDeclaredField("payloads");
        payloads.setAccessible(true);
        // After delivery the static payloads map no longer holds the object, so a posted payload
        // is not kept once it has been delivered.
        assertFalse(((Map<?, ?>) payloads.get(null)).containsValue(payload));
    }

    @Test
    public void theStoreStopsTakingEventsAtItsLimit() throws Exception {
        AsyncStore store = new AsyncStore(RuntimeEnvironment.getApplication(), "capacity", "");
        EventStore events = new EventStore("capacity", "ev-", store);
        // Five saves against a limit of 2: only two are counted, so the extra saves are refused.
        events.limit = 2;
        for (int i = 0; i < 5; i++) {
            events.saveEvent(new RequestEnvelope(new JSONObject().put("n", i)), null);
        }
        // A one-element array lets the anonymous callback write the count back. The -1 would show
        // that the callback never ran.
        final int[] count = {-1};
        events.countEvents(new EventStore.CountCallback() {
            @Override
            public void onCounted(int n) {
                count[0] = n;
            }
        });
        // countEvents answers through its callback, so pending work is drained before the count is
        // read.
        drain();
        assertEquals(2, count[0]);
    }
}
