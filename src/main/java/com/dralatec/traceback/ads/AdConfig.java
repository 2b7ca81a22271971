/*
 * Shared state (the queue, the in-flight batch and the flags) is guarded by this object's lock,
 * while listeners, store calls and network calls run outside it. At most one batch is in flight at
 * a time: dispatch refuses while inFlight is set, and a 2xx answer, an error or the next tick
 * clears it. Queued records leave the queue and the store only when a batch is accepted. The tick
 * runs on the main looper, and schedule never posts a second tick while one is pending. Events
 * kept by an earlier run are loaded asynchronously in the constructor, and addCallback waits for
 * that load.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's event engine. Each event is built with the device and session data ({@link EventBuilder}),
 * shown to the {@link EventListener}, kept in the {@link EventStore} and queued; the queue is sent in batches
 * ({@link CacheSettings#getMaxEntries()} events, oldest first) through the SDK's {@link CacheManager} to the
 * events URL ({@link StringTable#compose(String)} of {@link CacheSettings#getCachePath()}). A batch leaves the
 * store only when the server accepts it (2xx); a failed or unanswered batch is sent again at the next interval
 * ({@link CacheSettings#getTimeoutMillis()}). Error reports of {@link ErrorLogger} come in through an
 * {@link EventDispatcher}.
 */
public final class AdConfig {
    private static final String TAG = AdConfig.class.getSimpleName();

    private final Context context;
    private final ConfigState configState;
    private final StringTable stringTable;
    private final boolean hasActivity;
    /**
     * Bound to the main looper, so tick always runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EventBuilder builder;
    private final EventStore eventStore;
    private final ClockSync clockSync;
    private final EventDispatcher errorDispatcher;
    /**
     * Holds every queued event until it is accepted, including events that are part of a batch in
     * flight; it is sorted only in a copy at dispatch time.
     */
    private final List<JsonRecord> queue = new ArrayList<JsonRecord>();
    private final List<AsyncStore.Callback> callbacks = new ArrayList<AsyncStore.Callback>();
    private CacheSettings settings = new CacheSettings();
    private EventListener eventListener;
    /**
     * Compared by identity, so a late answer for a released batch cannot clear the marker of a
     * newer batch.
     */
    private List<JsonRecord> inFlight;
    private boolean loaded;
    private boolean closed;
    private boolean flushRequested;
    /**
     * True while a tick is posted and has not yet run; schedule checks it so that only one tick is
     * pending.
     */
    private boolean ticking;

    private final EventBuilder.EventListener generated = new EventBuilder.EventListener() {
        @Override
        public void onEventGenerated(JSONObject event) {
            onEvent(event);
        }
    };

    // sends what is queued and, while open, comes back after the interval; a batch still unanswered then is released
    private final SafeRunnable tick = new SafeRunnable() {
        @Override
        public void safeRun() {
            synchronized (AdConfig.this) {
                // If the released batch later gets a 2xx answer, accepted still removes its
                // records; the identity check keeps it from clearing a newer in-flight marker.
                inFlight = null;
                // ticking is cleared before schedule below so that schedule posts the next tick.
                ticking = false;
            }
            dispatch();
            schedule();
        }
    };

    public AdConfig(Context context, ConfigState configState, StringTable stringTable, boolean hasActivity) {
        // The application context is kept so that this long-lived object never holds an activity.
        this.context = context.getApplicationContext();
        this.configState = configState;
        this.stringTable = stringTable;
        this.hasActivity = hasActivity;
        DralatecTracebackImpl sdk = DralatecTracebackImpl.getInstance();
        // The process id is passed as the source to both the event builder and the clock sync.
        int source = Process.myPid();
        this.builder = new EventBuilder(this.context, configState, source, UUID.randomUUID().toString());
        this.clockSync = new ClockSync(this.context, source);
        // The store is named from the default CacheSettings, so later applied settings do not
        // change which store is used.
        this.eventStore = new EventStore(stringTable.getSdkName(), settings.getCacheName(),
                DralatecTracebackImpl.getAsyncStore(sdk));
        this.errorDispatcher = new EventDispatcher(this, DralatecTracebackImpl.getSessionManager(sdk));
        // Set globally, so a newer AdConfig takes over error reporting from an older one.
        ErrorLogger.setDispatcher(errorDispatcher);
        // events kept by an earlier run go first in the queue
        eventStore.loadEvents(eventStore.limit, new EventStore.ListCallback() {
            @Override
            public void onLoaded(List<RequestEnvelope> list) {
                List<AsyncStore.Callback> ready;
                synchronized (AdConfig.this) {
                    // Events built before the load finishes are already in the queue, which is
                    // fine because dispatch sorts a copy before picking a batch.
                    for (RequestEnvelope envelope : list) {
                        queue.add(new JsonRecord(envelope));
                    }
                    loaded = true;
                    // Waiting callbacks are taken under the lock and run after it is released, so
                    // foreign code never runs while the lock is held.
                    ready = new ArrayList<AsyncStore.Callback>(callbacks);
                    callbacks.clear();
                }
                for (AsyncStore.Callback callback : ready) {
                    callback.onDone();
                }
            }
        });
    }

    /**
     * Applies the settings snapshot (batch size, interval, events path, server time) and starts the interval.
     * @param settings  the snapshot of the session settings
     * @param refreshed true when the snapshot comes from a settings refresh
     */
    public void applySettings(CacheSettings settings, boolean refreshed) {
        // A null snapshot is ignored and the current settings stay.
        if (settings == null) {
            return;
        }
        synchronized (this) {
            this.settings = settings;
        }
        clockSync.updateTimes(settings);
        // Does nothing while a tick is pending, so new settings do not shorten the current wait;
        // restartSending does that.
        schedule();
    }

    /** Receives each built event (debug re-broadcast). */
    public synchronized void setEventListener(EventListener listener) {
        this.eventListener = listener;
    }

    /** Runs the callback once the events kept by an earlier run are queued again (now if they are). */
    public void addCallback(AsyncStore.Callback callback) {
        synchronized (this) {
            // Once loading is done, the callback runs at once on the caller's thread.
            if (!loaded) {
                callbacks.add(callback);
                return;
            }
        }
        callback.onDone();
    }

    /** New settings are in: the queue is sent now and the interval starts again from here. */
    public void restartSending() {
        // The pending tick is removed and ticking cleared, so the schedule call below posts a
        // fresh tick with a full interval.
        handler.removeCallbacks(tick);
        synchronized (this) {
            ticking = false;
        }
        dispatch();
        schedule();
    }

    /** Queues an event. */
    public void send(String eventName, JSONObject data) {
        build(eventName, data, null, false);
    }

    /** Queues an event built with the full device data (the user report). */
    public void submit(String eventName, JSONObject data) {
        build(eventName, data, null, true);
    }

    /** Queues an event and sends the queue as soon as it is stored (the shutdown event). */
    public void sendJsonEvent(String eventName, JSONObject data) {
        synchronized (this) {
            // The flag is set before the event is built, so the store callback for this very event
            // sees it and dispatches.
            flushRequested = true;
        }
        build(eventName, data, null, true);
    }

    /** Queues an event whose title and detail are given apart ({@link EventDispatcher}). */
    public void sendWithKeys(String eventName, JSONObject data, JSONObject keys) {
        build(eventName, data, keys, false);
    }

    /** Queues an event built by {@link #createEvent} (error reports). */
    public void sendJson(String eventName, JSONObject data) {
        build(eventName, data, null, false);
    }

    /** Sends the queue now, and again as soon as the next event is stored. */
    public void flush() {
        synchronized (this) {
            // If dispatch returns early, for example while a batch is in flight, the flag stays
            // set and the next stored event triggers a send.
            flushRequested = true;
        }
        dispatch();
    }

    /** Sends what is queued now. */
    public void sendNow() {
        dispatch();
    }

    /** Stops sending; events built after this are still kept in the store for the next start. */
    public void close() {
        synchronized (this) {
            // Once closed, build refuses new events, and dispatch and schedule return at once.
            closed = true;
            ticking = false;
        }
        // A request already in flight may still be answered; its accepted call runs dispatch,
        // which returns because closed is set.
        handler.removeCallbacks(tick);
    }

    /**
     * Builds the data of an error report.
     * @param tag     log tag of the reporting class
     * @param message error message
     * @param detail  detail text (source line)
     * @param trace   stack trace text
     * @param extra   more data, merged in; may be null
     */
    public static JSONObject createEvent(String tag, String message, String detail, String trace, JSONObject extra) {
        JSONObject event = new JSONObject();
        try {
            // org.json drops a key whose value is null, so a null message or trace leaves that key
            // out.
            event.put(JsonKeys.ERROR_TAG, tag);
            event.put(JsonKeys.ERROR_MESSAGE, message);
            event.put(JsonKeys.ERROR_DETAIL, detail);
            event.put(JsonKeys.ERROR_TRACE, trace);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "error event not built", e);
        }
        if (extra != null) {
            JsonUtils.mergeJson(event, extra);
        }
        return event;
    }

    private void build(String eventName, JSONObject data, JSONObject keys, boolean immediate) {
        // A closed instance logs the event name and drops the event without storing it.
        if (isClosed()) {
            LogUtils.LogError(TAG, "closed, event refused: " + eventName);
            return;
        }
        // Null data becomes an empty object; the generated listener hands the built event to
        // onEvent.
        builder.buildEvent(eventName, data != null ? data : new JSONObject(), keys, immediate, generated);
    }

    // on the main thread: show the event, keep it in the store, queue it, send when the batch is full or asked for
    private void onEvent(JSONObject event) {
        EventListener listener;
        final JsonRecord record = new JsonRecord(EventStore.parseEvent(event));
        synchronized (this) {
            listener = eventListener;
            // The cap is eventStore.limit, the same number used to load stored events, so the
            // queue never holds more than the store is asked to keep; past it, the event is
            // dropped before it is shown or stored.
            if (queue.size() >= eventStore.limit) {
                LogUtils.LogError(TAG, "event queue full, event dropped");
                return;
            }
            queue.add(record);
        }
        // Called outside the lock, so a listener that calls back into this object cannot run while
        // the lock is held.
        if (listener != null) {
            listener.onEventReceived(event);
        }
        eventStore.saveEvent(record.getData(), new SafeRunnable() {
            @Override
            public void safeRun() {
                boolean now;
                synchronized (AdConfig.this) {
                    // Checked only after the save finishes. For example, with getMaxEntries 20,
                    // the save of the twentieth queued event starts a send.
                    now = flushRequested || queue.size() >= settings.getMaxEntries();
                }
                if (now) {
                    dispatch();
                }
            }
        });
    }

    private void dispatch() {
        final List<JsonRecord> batch;
        final String url;
        synchronized (this) {
            // Nothing is sent when closed, while a batch is in flight, or when the queue is empty.
            if (closed || inFlight != null || queue.isEmpty()) {
                return;
            }
            // The flush request is cleared only when a batch actually leaves.
            flushRequested = false;
            List<JsonRecord> sorted = new ArrayList<JsonRecord>(queue);
            Collections.sort(sorted);
            // The batch size is max(1, getMaxEntries) capped by the queue size, so 0 gives 1 and
            // 50 with 12 queued gives 12; the records stay in the queue until they are accepted.
            batch = new ArrayList<JsonRecord>(sorted.subList(0, Math.min(Math.max(1, settings.getMaxEntries()), sorted.size())));
            inFlight = batch;
            // The URL is composed under the lock from the settings current at send time.
            url = stringTable.compose(settings.getCachePath());
        }
        JSONArray array = new JSONArray();
        for (JsonRecord record : batch) {
            clockSync.applyOffsets(record.getJson());
            array.put(record.getJson());
        }
        LogUtils.LogDebug(TAG, "sending events: " + batch.size());
        // buildBatch wraps the array into the request body, and only then is the request sent.
        builder.buildBatch(array, true, new EventBuilder.EventListener() {
            @Override
            public void onEventGenerated(JSONObject body) {
                CacheManager transport = DralatecTracebackImpl.getCacheManager(DralatecTracebackImpl.getInstance());
                transport.fetch(url, body, new HttpListener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        int status = response.getMeta().getCode();
                        // Only 200 to 299 counts as accepted, so a 204 is accepted while a 304 or
                        // any redirect is handled as an error.
                        if (status >= 200 && status <= 299) {
                            accepted(batch);
                        } else {
                            onError(response, response.getMeta().getMessage());
                        }
                    }

                    @Override
                    public void onError(HttpResponse response, String error) {
                        LogUtils.LogError(TAG, "events not sent, kept for the next try: " + error);
                        synchronized (AdConfig.this) {
                            // Cleared only if this batch is still the one in flight; the records
                            // stay queued and go out again with the next dispatch.
                            if (inFlight == batch) {
                                inFlight = null;
                            }
                        }
                    }
                });
            }
        });
    }

    private void accepted(List<JsonRecord> batch) {
        for (JsonRecord record : batch) {
            // Each record is deleted from the store and then from the queue, both matched by
            // equality with the batch records.
            eventStore.deleteEvent(record.getData());
        }
        synchronized (this) {
            queue.removeAll(batch);
            if (inFlight == batch) {
                inFlight = null;
            }
        }
        // Sends the next batch at once, so a backlog drains batch after batch without waiting for
        // the interval.
        dispatch();
    }

    private void schedule() {
        long interval;
        synchronized (this) {
            // Does nothing when closed or when a tick is already pending.
            if (closed || ticking) {
                return;
            }
            ticking = true;
            interval = settings.getTimeoutMillis();
        }
        // The interval comes from the current settings; a zero or negative value makes the tick
        // run as soon as the main looper gets to it.
        handler.postDelayed(tick, interval);
    }

    private synchronized boolean isClosed() {
        return closed;
    }
}
