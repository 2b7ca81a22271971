/*
 * Connects a connector to the agent's ad tracking. Ad handlers are registered with an AdManager2,
 * and each primary/default listener pair is wrapped so the default runs on the calling thread and
 * the primary runs on the connector thread. Named events are routed to the agent's AdTracker.
 * Activity lifecycle callbacks arrive through ActivityLifecycleTracker and fire LocalEvents stored
 * in registeredEvents, keyed either by event name alone or by event name plus separator plus
 * listener name. The constructor registers with the tracker and then calls setupListeners and
 * register last. The class also offers remote-config lookups, main/connector thread scheduling
 * helpers, and agent-backed field lookup that reports failures instead of throwing.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.dralatec.traceback.ads.ActivityLifecycleTracker;
import com.dralatec.traceback.ads.AdEventNames;
import com.dralatec.traceback.ads.AdFilter;
import com.dralatec.traceback.ads.AdManager2;
import com.dralatec.traceback.ads.AdTracker;
import com.dralatec.traceback.ads.AppStateCallbacks;
import com.dralatec.traceback.ads.MainThread;
import com.dralatec.traceback.ads.UniqueId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ConnectorAdListener extends LocalEventConsts
		implements IConnectorAdListener, AppStateCallbacks {

    // Encoded string table and key used by decode(char, int, int).
    private static char[] encodedChars = {};
    /**
     * Mixed into every character decode produces, multiplied by that character's index; changing
     * it changes every string built through decode.
     */
    private static long decodeKey = -8402515465625909823L;

    /**
     * Source of the context, agent, remote config, names and versions used throughout; set once in
     * the constructor.
     */
    private DralatecConnector connector;
    private AdManager2 adManager;
    /**
     * Taken from the agent once at construction. All ad lifecycle reports in this class go through
     * this instance, except addEventExpander, which asks the agent again.
     */
    private AdTracker adEventSender;
    /**
     * Last event payload, written by setCurrentJson and returned by getCurrentJson, both through
     * the agent's copyJSONObject; registerForEvent overwrites it on every event it wraps.
     */
    private JSONObject currentJson;

    /**
     * LocalEvents keyed by lifecycle event name, or by ad event name joined to a listener name.
     * Registering the same key again replaces the earlier entry. Writes and clear run under the
     * instance lock.
     */
    Map<String, LocalEvent> registeredEvents;

    /**
     * Fields are assigned before setupListeners and register run, because both are called last.
     * Any handler or event they set up therefore finds the sender, map and manager ready. If a
     * subclass implements them, they run before that subclass's own field initialisers.
     */
    protected ConnectorAdListener(DralatecConnector connector) {
        this.connector = connector;
        this.adEventSender = connector.getAgent().getAdEventSender();
        this.registeredEvents = new HashMap<>();
        this.adManager = new AdManager2();
        // Lifecycle callbacks can reach this object from here on, until unregisterFromAllEvents
        // removes it.
        ActivityLifecycleTracker.getInstance().addListener(this);
        setupListeners();
        register();
    }

    @Override
    public final void setConfig(UniqueId uniqueId) {
        // Only the ad manager receives the new id; no other state in this class changes.
        this.adManager.refresh(uniqueId);
    }

    @Override
    public DralatecConnector getConnector(){
        return this.connector;
    }

    @Override
    public Context getContext() {
        return this.getConnector().getContext();
    }

    @Override
    public IAgent getAgent() {
        return this.getConnector().getAgent();
    }

    @Override
    public void addEventExpander(ConnectorEventExpander callback) {
        // Fetches the sender through the agent rather than the cached adEventSender field, so it
        // uses whatever the agent returns at call time.
        getAgent().getAdEventSender().addExpander(callback);
    }

    @Override
    @Deprecated
    public void setupActivityListener(JSONObject json) {
        // The name read from the payload becomes the suffix of every registeredEvents key this
        // listener's callbacks look up.
        final String listenerName = json.optString(decode('\0', 0, 14).intern());

        // The listener built here is passed as the default, so it runs synchronously on
        // AdManager2's callback thread. Null is passed as the primary and becomes a no-op
        // ActivityAdListener.
        this.setupActivityAdHandler(json, null, new ActivityAdListener() {

            @Override
            public void onAdDisplayed(JSONObject json, View view, Activity activity) {
                // Each callback first fires the matching local event, then reports to the tracker.
                // A display counts as opened here, whereas the view path reports it as viewed.
                dispatchKeyedEvent(EVENT_INTG_AD_DISPLAYED, listenerName, json, view, activity);
                adEventSender.onAdOpened(json);
            }

            @Override
            public void onAdClicked(JSONObject json, View view, Activity activity) {
                dispatchKeyedEvent(EVENT_INTG_AD_CLICKED, listenerName, json, view, activity);
                adEventSender.onAdTapped(json);
            }

            @Override
            public void onAdClosed(JSONObject json, View view, Activity activity) {
                dispatchKeyedEvent(EVENT_INTG_AD_CLOSED, listenerName, json, view, activity);
                adEventSender.onAdDismissed(json);
            }

            @Override
            public void onAdLeftApplication(JSONObject json, View view, Activity activity) {
                // Leaving the app is reported to the tracker as a tap, and no local event is fired
                // for it.
                adEventSender.onAdTapped(json);
            }
        });
    }

    @Override
    @Deprecated
    public void removeActivityListener(JSONObject json) {
        // The json argument is ignored; every activity handler is cleared, not only the one
        // created for this payload.
        this.clearActivityAdHandlers();
    }

    @Override
    @Deprecated
    public void setupWindowViewListener(JSONObject json) {
        final String listenerName = json.optString(decode('\0', 0, 14).intern());
        // Window attach and detach are reported as opened and dismissed, using the same keyed
        // local events as the activity path.
        this.setupWindowViewAdHandler(json, null, new WindowViewAdListener() {

            @Override
            public void onWindowAttached(JSONObject json, View view, Activity activity) {
                dispatchKeyedEvent(EVENT_INTG_AD_DISPLAYED, listenerName, json, view, activity);
                adEventSender.onAdOpened(json);
            }

            @Override
            public void onWindowDetached(JSONObject json, View view, Activity activity) {
                dispatchKeyedEvent(EVENT_INTG_AD_CLOSED, listenerName, json, view, activity);
                adEventSender.onAdDismissed(json);
            }
        });
    }

    @Override
    @Deprecated
    public void removeWindowViewListener(JSONObject json) {
        // Ignores json and clears all window handlers registered through this class's ad manager.
        this.clearWindowViewAdHandlers();
    }

    @Override
    @Deprecated
    public void setupViewListeners(JSONObject json) {
        // Same as the filtered overload with a null ViewFilter.
        this.setupViewListeners(json, null);
    }

    @Override
    @Deprecated
    public void setupViewListeners(JSONObject json, ViewFilter filter) {
        final String listenerName = json.optString(decode('\0', 0, 14).intern());
        // As in the activity and window variants, the built listener is the default and runs
        // synchronously; the primary is null. The filter is passed on to AdManager2.addViewAd.
        this.setupViewAdsHandler(json, null, new ViewAdListener() {

            @Override
            public void onAdDisplayed(JSONObject json, View view, Activity activity) {
                dispatchKeyedEvent(EVENT_INTG_AD_DISPLAYED, listenerName, json, view, activity);
                // A displayed view ad is reported with onAdViewed, unlike the activity and window
                // paths, which use onAdOpened.
                adEventSender.onAdViewed(json);
            }

            @Override
            public void onAdClicked(JSONObject json, View view, Object url, Activity activity) {
                // Clicks carry the url as an extra argument, so the six-argument
                // dispatchKeyedEvent delivers view, url and activity.
                dispatchKeyedEvent(EVENT_INTG_AD_CLICKED, listenerName, json, view, url, activity);
                adEventSender.onAdTapped(json);
            }

            @Override
            public void onAdClosed(JSONObject json, View view, Activity activity) {
                dispatchKeyedEvent(EVENT_INTG_AD_CLOSED, listenerName, json, view, activity);
                adEventSender.onAdDismissed(json);
            }
        }, filter);
    }

    @Override
    @Deprecated
    public void removeViewListeners(JSONObject json) {
        // The json argument is not used; all view ad handlers are cleared.
        this.clearViewAdsHandlers();
    }

    @Override
    public void setupFrameListener(FrameListener frameListener) {
        // Frame listeners are held by the agent; this class keeps no reference to them.
        this.getAgent().setupFrameListener(frameListener);
    }

    @Override
    public void removeFrameListener(FrameListener frameListener) {
        this.getAgent().removeFrameListener(frameListener);
    }

    @Override
    public void setupActivityAdHandler(JSONObject json, IActivityAdListener activityAdListener) {
        // A null default listener is replaced by a no-op in the four-argument overload.
        setupActivityAdHandler(json, activityAdListener, null);
    }

    @Override
    public void setupActivityAdHandler(JSONObject json, IActivityAdListener primaryListener, IActivityAdListener defaultListener) {
        // Null listeners become no-op instances, so the wrapper below calls both without null
        // checks.
        primaryListener = (primaryListener == null ? new ActivityAdListener() : primaryListener);
        defaultListener = (defaultListener == null ? new ActivityAdListener() : defaultListener);

        // Final copies are needed because the anonymous classes below capture them.
        final IActivityAdListener finalPrimaryListener = primaryListener;
        final IActivityAdListener finalDefaultListener = defaultListener;
        // Each wrapper method runs the default listener synchronously on AdManager2's callback
        // thread, then hands the primary to runOnConnectorThread. The primary runs inline if
        // already on the connector thread and is posted otherwise, so the default always starts
        // first. Each primary call is wrapped in a SafeRunnable.
        this.adManager.addActivityAd(json, new IActivityAdListener() {
            @Override
            public void onAdDisplayed(final JSONObject json, final View view, final Activity activity) {
                finalDefaultListener.onAdDisplayed(json, view, activity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override public void safeRun() {
                        finalPrimaryListener.onAdDisplayed(json, view, activity);
                    }
                });
            }

            @Override
            public void onAdClicked(final JSONObject json, final View view, final Activity activity) {
                finalDefaultListener.onAdClicked(json, view, activity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override public void safeRun() {
                        finalPrimaryListener.onAdClicked(json, view, activity);
                    }
                });
            }

            @Override
            public void onAdClosed(final JSONObject json, final View view, final Activity activity) {
                finalDefaultListener.onAdClosed(json, view, activity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override public void safeRun() {
                        finalPrimaryListener.onAdClosed(json, view, activity);
                    }
                });
            }

            @Override
            public void onAdLeftApplication(final JSONObject json, final View view, final Activity activity) {
                finalDefaultListener.onAdLeftApplication(json, view, activity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override public void safeRun() {
                        finalPrimaryListener.onAdLeftApplication(json, view, activity);
                    }
                });
            }
        }, new AdFilter() {
            @Override
            public boolean take(JSONObject json, JSONObject eventJson) {
                return true;
            }
        });
    }

    @Override
    public void clearActivityAdHandlers() {
        this.adManager.clearActivityAds();
    }

    @Override
    public void setupWindowViewAdHandler(JSONObject json, IWindowViewAdListener windowViewListener) {
        setupWindowViewAdHandler(json, windowViewListener, null);
    }

    @Override
    public void setupWindowViewAdHandler(JSONObject json, IWindowViewAdListener primaryListener, IWindowViewAdListener defaultListener) {
        // Same null-to-no-op substitution and default-then-connector-thread order as the activity
        // handler, but with no AdFilter argument to addWindowAd.
        primaryListener = (primaryListener == null ? new WindowViewAdListener() : primaryListener);
        defaultListener = (defaultListener == null ? new WindowViewAdListener() : defaultListener);

        final IWindowViewAdListener finalPrimaryListener = primaryListener;
        final IWindowViewAdListener finalDefaultListener = defaultListener;
        this.adManager.addWindowAd(json, new IWindowViewAdListener() {
            @Override
            public void onWindowAttached(final JSONObject json, final View view, final Activity activity) {
                finalDefaultListener.onWindowAttached(json, view, activity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override public void safeRun() {
                        finalPrimaryListener.onWindowAttached(json, view, activity);
                    }
                });
            }

            @Override
            public void onWindowDetached(final JSONObject json, final View view, final Activity activity) {
                finalDefaultListener.onWindowDetached(json, view, activity);
                runOnConnectorThread(new SafeRunnable() {
                    @Override public void safeRun() {
                        finalPrimaryListener.onWindowDetached(json, view, activity);
                    }
                });
            }
        });
    }

    @Override
    public void clearWindowViewAdHandlers() {
        // Removes window handlers only; activity and view handlers stay registered.
        this.adManager.clearWindowAds();
    }

    @Override
    public void setupViewAdsHandler(JSONObject json, IViewAdListener viewAdListener) {
        // The cast picks the (json, primary, default) overload; a bare null would also fit the
        // (json, listener, ViewFilter) overload and make the call ambiguous.
        setupViewAdsHandler(json, viewAdListener, ((IViewAdListener) null));
    }

    @Override
    public void setupViewAdsHandler(JSONObject json, IViewAdListener primaryListener, IViewAdListener defaultListener) {
        // Registered without any view filter; wrapViewAdListener supplies the same
        // default-then-connector-thread order as the other handlers.
        adManager.addViewAdWithoutFilter(json, wrapViewAdListener(primaryListener, defaultListener));
    }

    @Override
    public void setupViewAdsHandler(JSONObject json, IViewAdListener viewAdListener, ViewFilter viewFilter) {
        // The default listener is null and becomes a no-op in wrapViewAdListener; the filter is
        // passed through unchanged.
        setupViewAdsHandler(json, viewAdListener, null, viewFilter);
    }

    @Override
    public void setupViewAdsHandler(JSONObject json, IViewAdListener primaryListener, IViewAdListener defaultListener, ViewFilter viewFilter) {
        adManager.addViewAd(json, wrapViewAdListener(primaryListener, defaultListener), viewFilter);
    }

    @Override
    public void clearViewAdsHandlers() {
        this.adManager.clearViewAds();
    }

    @Override
    public JSONObject getCurrentJson() {
        // Returns the result of copyJSONObject on the stored field, not the field itself.
        return getAgent().copyJSONObject(this.currentJson);
    }

    @Override
    public void setCurrentJson(JSONObject json) {
        // Only this copy call in the class passes true as a second argument to copyJSONObject.
        this.currentJson = getAgent().copyJSONObject(json, true);
    }

    @Override
    public void sendEvent(String name, JSONObject json) {
        // Every tracker call below receives the value returned by copyJSONObject, not json itself.
        JSONObject eventJson = getAgent().copyJSONObject(json);

        // An exact name match selects one tracker call. A full refresh only resets the tracker's
        // start time and ignores the payload. An unknown name does nothing, and a null name throws
        // NullPointerException at this first equals.
        if (name.equals(AdEventNames.EVENT_FULL_REFRESH)) {
            adEventSender.resetStartTime();
        } else if (name.equals(AdEventNames.EVENT_DISMISSED)) {
            adEventSender.onAdDismissed(eventJson);
        } else if (name.equals(AdEventNames.EVENT_LOADED)) {
            adEventSender.onAdLoaded(eventJson);
        } else if (name.equals(AdEventNames.EVENT_FAILED)) {
            adEventSender.onAdFailed(eventJson);
        } else if (name.equals(AdEventNames.EVENT_VIEWED)) {
            adEventSender.onAdViewed(eventJson);
        } else if (name.equals(AdEventNames.EVENT_READY)) {
            adEventSender.onAdReady(eventJson);
        } else if (name.equals(AdEventNames.EVENT_TAPPED)) {
            adEventSender.onAdTapped(eventJson);
        } else if (name.equals(AdEventNames.EVENT_HIDDEN)) {
            adEventSender.onAdHidden(eventJson);
        } else if (name.equals(AdEventNames.EVENT_TIMED)) {
            adEventSender.onAdTimed(eventJson);
        } else if (name.equals(AdEventNames.EVENT_OPENED)) {
            adEventSender.onAdOpened(eventJson);
        } else if (name.equals(AdEventNames.EVENT_REMOVED)) {
            adEventSender.onAdRemoved(eventJson);
        } else if (name.equals(AdEventNames.EVENT_PREFETCH)) {
            adEventSender.onAdPrefetch(eventJson);
        } else if (name.equals(AdEventNames.EVENT_VISIBLE)) {
            adEventSender.onAdVisible(eventJson);
        } else if (name.equals(AdEventNames.EVENT_RETRY)) {
            adEventSender.onAdRetry(eventJson);
        } else if (name.equals(AdEventNames.EVENT_FAILED_EVENT)) {
            adEventSender.onAdFailedEvent(eventJson);
        } else if (name.equals(AdEventNames.EVENT_LOAD_RETRY)) {
            adEventSender.onAdLoadRetry(eventJson);
        } else if (name.equals(AdEventNames.EVENT_EVENT_B)) {
            // EVENT_EVENT_B goes to onAdMuted, EVENT_EVENT_C to onAdProgress, and EVENT_EVENT_D to
            // onAdMuted2; these pairings are set only by this chain.
            adEventSender.onAdMuted(eventJson);
        } else if (name.equals(AdEventNames.EVENT_ENDED)) {
            adEventSender.onAdEnded(eventJson);
        } else if (name.equals(AdEventNames.EVENT_EVENT_C)) {
            adEventSender.onAdProgress(eventJson);
        } else if (name.equals(AdEventNames.EVENT_SKIPPED)) {
            adEventSender.onAdSkipped(eventJson);
        } else if (name.equals(AdEventNames.EVENT_EVENT_D)) {
            adEventSender.onAdMuted2(eventJson);
        } else if (name.equals(AdEventNames.EVENT_PAUSED)) {
            adEventSender.onAdPaused(eventJson);
        } else if (name.equals(AdEventNames.EVENT_RESUMED)) {
            adEventSender.onAdResumed(eventJson);
        } else if (name.equals(AdEventNames.EVENT_PLAYED)) {
            adEventSender.onAdPlayed(eventJson);
        } else if (name.equals(AdEventNames.EVENT_STALLED)) {
            adEventSender.onAdStalled(eventJson);
        } else if (name.equals(AdEventNames.EVENT_BUFFERED)) {
            adEventSender.onAdBuffered(eventJson);
        } else if (name.equals(AdEventNames.EVENT_SEEKED)) {
            adEventSender.onAdSeeked(eventJson);
        } else if (name.equals(AdEventNames.EVENT_MISSED)) {
            adEventSender.onAdMissed(eventJson);
        } else if (name.equals(AdEventNames.EVENT_REWOUND)) {
            adEventSender.onAdRewound(eventJson);
        } else if (name.equals(AdEventNames.EVENT_REPLAYED)) {
            adEventSender.onAdReplayed(eventJson);
        }
    }

    @Override
    public void registerForEvent(String event, final LocalEvent localEvent) {
        // Stores a wrapper instead of localEvent. When fired, the wrapper copies the payload,
        // saves it as currentJson, reads it back, and schedules localEvent through
        // onCallbackReceived. The default route hops from the main thread to the connector thread,
        // so localEvent never runs on the dispatching thread.
        registerForEventOnMainThread(event, new LocalEvent() {
            @Override
            public void onEvent(JSONObject json, final Object... args) {
                json = getAgent().copyJSONObject(json);

                // Because currentJson is set before it is read back, the field always holds the
                // payload of the most recent wrapped event, and eventJson is captured before
                // scheduling.
                setCurrentJson(json);
                final JSONObject eventJson = getCurrentJson();
                // The varargs args are captured as-is and passed unchanged to localEvent when the
                // runnable runs.
                onCallbackReceived(new CallbackSafeRunnable() {
                    @Override
                    public void safeRun() {
                        localEvent.onEvent(eventJson, args);
                    }
                });
            }
        });
    }

    @Override
    public synchronized void registerForEventOnMainThread(String event, LocalEvent localEvent) {
        this.registeredEvents.put(event, localEvent);
    }

    /**
     * Drops every registered event and detaches from ActivityLifecycleTracker; handlers held in
     * adManager are not cleared here.
     */
    public synchronized void unregisterFromAllEvents() {
        this.registeredEvents.clear();
        ActivityLifecycleTracker.getInstance().removeListener(this);
    }

    @Override
    public void onCallbackReceived(final CallbackSafeRunnable runnable) {
        // Defaults to the main-then-connector route.
        onCallbackReceived(runnable, false);
    }

    @Override
    public void onCallbackReceived(final CallbackSafeRunnable runnable, boolean runSameThread) {
        try {
            // With runSameThread the runnable is posted straight to the connector handler, never
            // run inline. Otherwise it is posted to the main thread first, which then posts it to
            // the connector thread, so it runs after work already queued on both. Exceptions
            // thrown while scheduling are swallowed; the runnable's own execution happens later,
            // outside this try.
            if (runSameThread) postOnConnectorThread(runnable);
            else postOnMainThread(new SafeRunnable() {
                @Override
                public void safeRun() {
                    postOnConnectorThread(runnable);
                }
            });
        } catch (Throwable throwable) {
            // Failures while scheduling the callback are ignored.
        }
    }

    @Override
    public void runOnMainThread(SafeRunnable runnable) {
        // MainThread decides whether the runnable runs inline or is queued; postOnMainThread below
        // always goes through postToMainThread.
        MainThread.runOnMainThread(runnable);
    }

    @Override
    public void postOnMainThread(SafeRunnable runnable) {
        MainThread.postToMainThread(runnable);
    }

    @Override
    @Deprecated
    public void postDeplayedOnMainThread(SafeRunnable runnable, long delayMiliSeconds) {
        // Same call and arguments as postDelayedOnMainThread; the delay is in milliseconds.
        MainThread.runOnMainThreadDelayed(runnable, delayMiliSeconds);
    }

    @Override
    public void postDelayedOnMainThread(SafeRunnable runnable, long delayMiliSeconds) {
        MainThread.runOnMainThreadDelayed(runnable, delayMiliSeconds);
    }

    @Override
    public void runOnConnectorThread(SafeRunnable runnable) {
        // Compares the current thread's Looper with the connector handler's. On a match the
        // runnable runs synchronously and the caller waits for it; otherwise it is queued. On a
        // thread without a Looper, myLooper() is null, which never matches, so such callers always
        // take the posted path.
        if (Looper.myLooper() == getAgent().getConnectorHandler().getLooper()) {
            runnable.run();
        } else {
            postOnConnectorThread(runnable);
        }
    }

    @Override
    public void postOnConnectorThread(SafeRunnable runnable) {
        // Always queues, even when called on the connector thread; use runOnConnectorThread to run
        // inline there.
        getAgent().getConnectorHandler().post(runnable);
    }

    @Override
    public void postDelayedOnConnectorThread(SafeRunnable runnable, long delayMiliSeconds) {
        // The delay is in milliseconds, counted by the connector handler from the moment of
        // posting.
        getAgent().getConnectorHandler().postDelayed(runnable, delayMiliSeconds);
    }

    @Override
    public String getWebViewJs() {
        return this.getConnector().getWebViewJs();
    }

    @Override
    public void callUtilsJsFunction(final JsCallback callback, final String functionName, final Object... params) {
        // Wraps callback in a new JsCallback that forwards onResult unchanged, so callback must be
        // non-null or the forward throws when the result arrives.
        this.getConnector().callUtilsJsFunction(new JsCallback() {
            @Override
            public void onResult(String response) {
                callback.onResult(response);
            }
        }, functionName, params);
    }

    @Override
    public JSONObject getRemoteConfig() {
        return this.getConnector().getRemoteConfig();
    }

    @Override
    public JSONObject getConfigRegexJson() {
        // Calls getRemoteConfig twice. A missing key gives a new empty object, but a present key
        // whose value is not an object makes optJSONObject return null.
        return (getRemoteConfig().has(REMOTE_CONF_REGEX_KEY) ? getRemoteConfig().optJSONObject(REMOTE_CONF_REGEX_KEY) : new JSONObject());
    }

    @Override
    public JSONArray getConfigRegexArray(String regexKey) {
        // Same has-then-opt pattern on the regex section: a missing key gives a new empty array,
        // and a non-array value gives null.
        return (getConfigRegexJson().has(regexKey) ? getConfigRegexJson().optJSONArray(regexKey) : new JSONArray());
    }

    @Override
    public JSONObject getConfigQueryParamsJson() {
        // Query-param section of the remote config, with the same missing-key and wrong-type
        // outcomes as getConfigRegexJson.
        return (getRemoteConfig().has(REMOTE_CONF_QUERY_PARAMS_KEY) ? getRemoteConfig().optJSONObject(REMOTE_CONF_QUERY_PARAMS_KEY) : new JSONObject());
    }

    @Override
    public JSONArray getConfigQueryParamArray(String queryParamKey) {
        return (getConfigQueryParamsJson().has(queryParamKey) ? getConfigQueryParamsJson().optJSONArray(queryParamKey) : new JSONArray());
    }

    @Override
    public JSONObject getConfigKeysJson() {
        // Key-list section of the remote config; getConfigKeyArray and getFirstValueForArrayKey
        // read through it.
        return (getRemoteConfig().has(REMOTE_CONF_KEY_KEYS) ? getRemoteConfig().optJSONObject(REMOTE_CONF_KEY_KEYS) : new JSONObject());
    }

    @Override
    public JSONArray getConfigKeyArray(String keyKey) {
        return (getConfigKeysJson().has(keyKey) ? getConfigKeysJson().optJSONArray(keyKey) : new JSONArray());
    }

    @Override
    public String getFirstValueForArrayKey(JSONObject json, String remoteConfArrayKey) {
        // The agent chooses, from the remote config's key list for remoteConfArrayKey, which key
        // to read from json; optString then reads that key's value as text.
        return json.optString(getAgent().getFirstKey(json, getConfigKeyArray(remoteConfArrayKey)));
    }

    @Override
    public String getFirstMatchForRegexArrayKey(String textValue, String remoteConfKey) {
        // The regex list comes from getConfigRegexArray, so a missing key hands the agent an empty
        // array.
        return getAgent().getFirstRegexMatch(textValue, getConfigRegexArray(remoteConfKey));
    }

    @Override
    public boolean matchesOneFromRegexJson(String textValue, String remoteConfKey) {
        // Unlike getConfigRegexArray, this reads optJSONArray directly, so a missing key passes
        // null to matchesOne rather than an empty array.
        return getAgent().matchesOne(textValue, getConfigRegexJson().optJSONArray(remoteConfKey));
    }

    @Override
    public String getFirstQueryParamForArrayKey(String urlValue, String remoteConfArrayKey) {
        // The query-param names to try come from the remote config entry named by
        // remoteConfArrayKey.
        return getAgent().getFirstQueryParam(urlValue, getConfigQueryParamArray(remoteConfArrayKey));
    }

    @Override
    public void replaceOnClickListener(final View view, final View.OnClickListener listener) {
        // Android views must be changed on the UI thread, so every listener swap in this group
        // goes through runOnMainThread.
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                view.setOnClickListener(listener);
            }
        });
    }

    @Override
    public void replaceOnTouchListener(final View view, final View.OnTouchListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                view.setOnTouchListener(listener);
            }
        });
    }

    @Override
    @Deprecated
    public void replaceOnMediaCompletionListener(final View view, final MediaPlayer.OnCompletionListener listener) {
        // The View overloads are deprecated; the MediaPlayer overloads below pass the player
        // itself to the agent.
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnCompletionListener(view, listener);
            }
        });
    }

    @Override
    public void replaceOnMediaCompletionListener(final MediaPlayer mediaPlayer, final MediaPlayer.OnCompletionListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnCompletionListener(mediaPlayer, listener);
            }
        });
    }

    @Override
    @Deprecated
    public void replaceOnMediaPreparedListener(final View view, final MediaPlayer.OnPreparedListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnPreparedListener(view, listener);
            }
        });
    }

    @Override
    public void replaceOnMediaPreparedListener(final MediaPlayer mediaPlayer, final MediaPlayer.OnPreparedListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnPreparedListener(mediaPlayer, listener);
            }
        });
    }

    @Override
    public void replaceOnMediaInfoListener(final MediaPlayer mediaPlayer, final MediaPlayer.OnInfoListener listener) {
        runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                getAgent().replaceOnInfoListener(mediaPlayer, listener);
            }
        });
    }

    @Override
    public MediaPlayer getMediaPlayer(VideoView videoView) {
        // Lookup is done entirely by the agent, with no main-thread hop.
        return getAgent().getMediaPlayer(videoView);
    }

    /**
     * Use this method from the connectors classes to find a field.
     *
     * @param returnType the field's type.
     * @param fieldDefinition definition of field to look for in object.
     * @return the found field of that type.
     */
    @Override
    public <T> T getObject(Class returnType, FieldDefinition fieldDefinition) {
        // The (T) null cast selects the overload that takes defaultValue; without it, null would
        // also fit the (Class, Object, FieldDefinition) overload.
        return getObject(returnType, fieldDefinition, (T) null);
    }

    /**
     * Use this method from the connectors classes to find a field.
     *
     * @param returnType the field's type.
     * @param fieldDefinition definition of field to look for in object.
     * @param defaultValue default value to be returned if no object is found.
     * @return the found field of that type.
     */
    @Override
    public <T> T getObject(Class returnType, FieldDefinition fieldDefinition, T defaultValue) {
        // Passes null as the object to search, then uses the same error reporting as the full
        // overload.
        return this.getObject(returnType, null, fieldDefinition, defaultValue);
    }

    /**
     * Use this method from the connectors classes to find a field.
     *
     * @param returnType the field's type.
     * @param object object in which to look for field.
     * @param fieldDefinition definition of field to look for in object.
     * @return the found field of that type.
     */
    @Override
    public <T> T getObject(Class returnType, Object object, FieldDefinition fieldDefinition) {
        return getObject(returnType, object, fieldDefinition, null);
    }

    /**
     * Use this method from the connectors classes to find a field.
     *
     * @param returnType the field's type.
     * @param object object in which to look for field.
     * @param fieldDefinition definition of field to look for in object.
     * @param defaultValue default value to be returned if no object is found.
     * @return the found field of that type.
     */
    @Override
    public <T> T getObject(Class returnType, Object object, FieldDefinition fieldDefinition, T defaultValue) {
        // instance starts as defaultValue, so a throwing lookup still returns it. The exception is
        // reported to the agent and not rethrown. The report carries the connector's display name
        // and a message built from the sought type and returnType.
        T instance = defaultValue;
        try {
            instance = getAgent().getObject(returnType, object, fieldDefinition, defaultValue);
        } catch (Exception e) {
            // fieldDefinition is dereferenced here, so a null fieldDefinition turns a reported
            // failure into a NullPointerException thrown from this catch.
            getAgent().sendErrorForIntegration(
                    decode('\0', 14, 34).intern(),
                    decode('\u5fe4', 48, 14).intern() + fieldDefinition.getTypeToFind()
                            + decode('\u5fe0', 62, 11).intern() + returnType + decode('\0', 73, 6).intern(),
                    getConnector().getConnectorDisplayName(),
                    e
            );
        }
        return instance;
    }

    /**
     * Applies the same null-to-no-op substitution as the activity path. The returned wrapper casts
     * the Object view and activity to View and Activity, calls the default listener synchronously,
     * and hands the primary to a holder that runs it on the connector thread. An argument of any
     * other type throws ClassCastException before either listener runs.
     */
    private IViewAdListener wrapViewAdListener(IViewAdListener primaryListener, IViewAdListener defaultListener) {
        primaryListener = (primaryListener == null ? new ViewAdListener() : primaryListener);
        defaultListener = (defaultListener == null ? new ViewAdListener() : defaultListener);

        final IViewAdListener finalPrimaryListener = primaryListener;
        final IViewAdListener finalDefaultListener = defaultListener;
        return new IViewAdListener() {
            @Override public void onAdDisplayed(JSONObject json, Object viewObject, Object activityObject) {
                View view = (View) viewObject;
                Activity activity = (Activity) activityObject;
                finalDefaultListener.onAdDisplayed(json, view, activity);
                (new AdDisplayedHolder<>()).forward(finalPrimaryListener, json,  view, activity);
            }

            @Override public void onAdClicked(JSONObject json, Object viewObject, Object url, Object activityObject) {
                View view = (View) viewObject;
                Activity activity = (Activity) activityObject;
                finalDefaultListener.onAdClicked(json, view, url, activity);
                (new AdClickHolder<>()).forward(finalPrimaryListener, json, view, url, activity);
            }

            @Override public void onAdClickedFromJs(JSONObject json, Object viewObject, Object url, Object activityObject) {
                View view = (View) viewObject;
                Activity activity = (Activity) activityObject;
                finalDefaultListener.onAdClickedFromJs(json, view, url, activity);
                (new AdClickFromJsHolder<>()).forward(finalPrimaryListener, json, view, url, activity);
            }

            @Override public void onAdClosed(JSONObject json, Object viewObject, Object activityObject) {
                View view = (View) viewObject;
                Activity activity = (Activity) activityObject;
                finalDefaultListener.onAdClosed(json, view, activity);
                (new AdClosedHolder<>()).forward(finalPrimaryListener, json, view, activity);
            }

            @Override public void onAdDisplayedExtra(JSONObject json, Object viewObject, Object activityObject) {
                View view = (View) viewObject;
                Activity activity = (Activity) activityObject;
                finalDefaultListener.onAdDisplayedExtra(json, view, activity);
                (new AdDisplayedExtraHolder<>()).forward(finalPrimaryListener, json, view, activity);
            }

            @Override public void onWebChromeClientEvent(JSONObject json, Object viewObject, Object description, Object activityObject) {
                View view = (View) viewObject;
                Activity activity = (Activity) activityObject;
                finalDefaultListener.onWebChromeClientEvent(json, view, description, activity);
                (new WebChromeClientHolder<>()).forward(finalPrimaryListener, json, view, description, activity);
            }

            @Override public void onCustomEvent(JSONObject json, Object viewObject, Object activityObject) {
                View view = (View) viewObject;
                Activity activity = (Activity) activityObject;
                finalDefaultListener.onCustomEvent(json, view, activity);
                (new CustomEventHolder<>()).forward(finalPrimaryListener, json, view, activity);
            }

            @Override public void onViewAttached(JSONObject json, Object viewObject, Object activityObject) {
                View view = (View) viewObject;
                Activity activity = (Activity) activityObject;
                finalDefaultListener.onViewAttached(json, view, activity);
                (new ViewAttachedHolder<>()).forward(finalPrimaryListener, json, view, activity);
            }
        };
    }

    // Each holder forwards one callback of the primary listener to the connector thread.
    final class WebChromeClientHolder<K, T> {
        private WebChromeClientHolder() {}

        /**
         * A fresh holder is made per callback and keeps no state of its own. The final parameters
         * capture the argument references at callback time for the later connector-thread run.
         */
        void forward(final IViewAdListener listenerToRun, final JSONObject json, final View view, final Object description, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override public void safeRun() {
                    listenerToRun.onWebChromeClientEvent(json, view, description, activity);
                }
            });
        }
    }

    final class ViewAttachedHolder<K, T> {
        private ViewAttachedHolder() {}

        /**
         * Same pattern as WebChromeClientHolder, used for the attached-view callback.
         */
        void forward(final IViewAdListener listenerToRun, final JSONObject json, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override public void safeRun() {
                    listenerToRun.onViewAttached(json, view, activity);
                }
            });
        }
    }

    final class CustomEventHolder<K, T> {
        private CustomEventHolder() {}

        void forward(final IViewAdListener listenerToRun, final JSONObject json, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override public void safeRun() {
                    listenerToRun.onCustomEvent(json, view, activity);
                }
            });
        }
    }

    final class AdClickFromJsHolder<K, T> {
        private AdClickFromJsHolder() {}

        /**
         * url is passed through untyped, exactly as the wrapper received it.
         */
        void forward(final IViewAdListener listenerToRun, final JSONObject json, final View view, final Object url, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override public void safeRun() {
                    listenerToRun.onAdClickedFromJs(json, view, url, activity);
                }
            });
        }

    }

    final class AdClickHolder<K, T> {
        private AdClickHolder() {}

        void forward(final IViewAdListener listenerToRun, final JSONObject json, final View view, final Object url, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override public void safeRun() {
                    listenerToRun.onAdClicked(json, view, url, activity);
                }
            });
        }
    }

    final class AdDisplayedExtraHolder<K, T> {
        private AdDisplayedExtraHolder() {}

        void forward(final IViewAdListener listenerToRun, final JSONObject json, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override public void safeRun() {
                    listenerToRun.onAdDisplayedExtra(json, view, activity);
                }
            });
        }
    }

    final class AdClosedHolder<K, T> {
        private AdClosedHolder() {}

        void forward(final IViewAdListener listenerToRun, final JSONObject json, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override public void safeRun() {
                    listenerToRun.onAdClosed(json, view, activity);
                }
            });
        }
    }

    final class AdDisplayedHolder<K, T> {
        private AdDisplayedHolder() {}

        void forward(final IViewAdListener listenerToRun, final JSONObject json, final View view, final Activity activity) {
            runOnConnectorThread(new SafeRunnable() {
                @Override public void safeRun() {
                    listenerToRun.onAdDisplayed(json, view, activity);
                }
            });
        }
    }

    /**
     * Lifecycle events use the bare event name as key. The listener gets a new empty JSONObject,
     * the activity and the bundle, which is null for every event except created and
     * save-instance-state. With nothing registered, the call does nothing.
     */
    private void dispatchActivityEvent(String eventName, Activity activity, Bundle savedInstance){
        LocalEvent registeredEvent = this.registeredEvents.get(eventName);
        if(registeredEvent != null){
            registeredEvent.onEvent(new JSONObject(), activity, savedInstance);
        }
    }

    // Fires the local event registered under the key built from event name, separator and listener name.
    private void dispatchKeyedEvent(String eventName, String listenerName, JSONObject json, View view, Object extra) {
        // The key joins eventName, a separator built by decode, and listenerName. It must equal
        // the key a subclass registered, otherwise the event is dropped without notice.
        LocalEvent registeredEvent = this.registeredEvents.get(eventName + decode('\0', 79, 1).intern() + listenerName);
        if (registeredEvent != null) {
            registeredEvent.onEvent(json, view, extra);
        }
    }

    /**
     * Variant used for view clicks, which pass both the url and the activity as extras.
     */
    private void dispatchKeyedEvent(String eventName, String listenerName, JSONObject json, View view, Object extra, Object secondExtra) {
        LocalEvent registeredEvent = this.registeredEvents.get(eventName + decode('\0', 79, 1).intern() + listenerName);
        if (registeredEvent != null) {
            registeredEvent.onEvent(json, view, extra, secondExtra);
        }
    }

    @Override
    public void onAppSentToBackground(Activity activity){
        // Background and foreground transitions never carry a bundle.
        dispatchActivityEvent(EVENT_APP_TO_BACKGROUND, activity, null);
    }

    @Override
    public void onAppReturnedToForeground(Activity activity){
        dispatchActivityEvent(EVENT_APP_TO_FOREGROUND, activity, null);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState){
        dispatchActivityEvent(EVENT_ACTIVITY_CREATED, activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity){
        dispatchActivityEvent(EVENT_ACTIVITY_STARTED, activity, null);
    }

    @Override
    public void onActivityResumed(Activity activity){
        dispatchActivityEvent(EVENT_ACTIVITY_RESUMED, activity, null);
    }

    @Override
    public void onActivityPaused(Activity activity){
        dispatchActivityEvent(EVENT_ACTIVITY_PAUSED, activity, null);
    }

    @Override
    public void onActivityStopped(Activity activity){
        dispatchActivityEvent(EVENT_ACTIVITY_STOPPED, activity, null);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState){
        // outState is passed through, so a registered listener receives the bundle being saved.
        dispatchActivityEvent(EVENT_ACTIVITY_SAVE_INSTANCE_STATE, activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity){
        dispatchActivityEvent(EVENT_ACTIVITY_DESTROYED, activity, null);
    }

    /**
     * Collects connector name, connector version, full SDK version and the activity's class name.
     * If a put throws, the remaining puts are skipped, the error is logged, and the partly filled
     * object is still returned.
     */
    final JSONObject buildActivityJson(Activity activity){
        JSONObject activityJson = new JSONObject();
        try {
            activityJson.put(EVENT_KEY_INTEGRATION, this.getConnector().getConnectorName());
            activityJson.put(EVENT_KEY_IV, this.getConnector().getConnectorVersion());
            activityJson.put(EVENT_KEY_SIV, this.getConnector().getFullSdkVersion());
            // Uses the runtime class, so an activity subclass is reported under its own class
            // name.
            activityJson.put(decode('\u2cba', 80, 7).intern(), activity.getClass().getName());
        } catch (JSONException e) {
            // Only the fixed message is logged; the JSONException itself is not passed on.
            LogUtils.LogError(decode('\0', 14, 34).intern(), decode('\0', 95, 30).intern());
        }
        return activityJson;
    }

    // Decodes a string of the given length from the encoded table, starting at offset.
    private static String decode(char key, int offset, int length) {
        if (encodedChars.length == 0) return "";
        char[] chars = new char[length];
        // Each output char combines the table char, index multiplied by decodeKey, and key with
        // XOR. The multiplication is done in long and wraps on overflow, and the char cast keeps
        // only the low 16 bits. offset + length must stay within encodedChars, or the read throws
        // ArrayIndexOutOfBoundsException.
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(chars);
    }
}
