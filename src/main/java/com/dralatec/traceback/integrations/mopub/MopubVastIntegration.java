/*
 * Tracks one MoPub VAST or MRAID ad through display, extra impression, click, video completion and
 * close, sending each as an event built by fillEventDetails with the ad type, ad unit and extra
 * data. Ad data comes from private MoPub fields read by reflection (attachMraidController,
 * findAdReport, VideoPlayerReportHandler) and is kept in shared instance fields such as
 * trackingData, extraData, urlFields and adUnitId. trackDisplay resets the per-display flags and
 * sends the display event only once the subclass's showAd runs its callback; clicks, completion
 * and close then reuse those fields. trackClose clears most per-ad state and unregisters the
 * destination-URL receiver. The nested classes carry callbacks across threads and each holds a
 * reference back to the owning integration.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mopub.common.AdReport;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.EventForwardingBroadcastReceiver;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.ResponseBodyInterstitial;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.MraidController;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.JsonResultListener;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ObjectFieldChecker;
import com.dralatec.traceback.WebViewClientWrapper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VAST Integration for Mopub.
 */
abstract class MopubVastIntegration extends MopubEventBuilder {

    MopubVastIntegration(DralatecConnector connector) { super(connector); }

    /**
     * Ad type passed into every fillEventDetails call in this class.
     */
    abstract Advertising.AdType getAdType();
    /**
     * Implementations run onDataReady once the ad's data is gathered; trackDisplay sends the
     * display event only from inside that callback.
     */
    abstract void showAd(Activity activity, Runnable onDataReady);
    /**
     * When this returns true, trackClose sends no close event and clears nothing.
     */
    abstract boolean isHandledElsewhere(Activity activity);

    /**
     * Data loaded for the ad; it is joined into the display data, and setMediationNetwork adds the
     * network to it.
     */
    JSONObject trackingData;
    /**
     * URL fields captured for the current ad; when present they trigger the extra impression and
     * are joined into click, completion and close data. trackDisplay resets them to null.
     */
    JSONObject urlFields;
    /**
     * Copy of the display data that trackVideoCompleted starts from; getVideoData creates it on
     * demand.
     */
    JSONObject videoData;
    /**
     * Passed as the extra details of every event sent here.
     */
    JSONObject extraData;

    /**
     * displaySent marks that the display event went out; extraImpressionSent keeps EVENT_IMP_EXTRA
     * to one per display, whichever of trackDisplay or trackImpression sees URL fields second.
     */
    private boolean displaySent;
    private boolean extraImpressionSent;

    /**
     * Kept so trackClose unregisters the receiver with the same LocalBroadcastManager instance it
     * was registered with.
     */
    private Context appContext;
    private BroadcastReceiver destinationUrlReceiver;
    JSONObject redirectData;

    /**
     * Click-through URL of the VAST config; ClickTask adds it to click events and trackClose
     * clears it.
     */
    String clickUrl;
    /**
     * Ad unit sent with every event; set from the ad response or a tracker URL query and cleared
     * on close.
     */
    String adUnitId;

    /**
     * Set by attachMraidController; while it is set, VideoPlayerReportHandler keeps the existing
     * ad unit rather than taking one from the report or tracker URLs.
     */
    private MraidController mraidController;
    /**
     * Same shape as the receiver map that findReceiverMap reads out of LocalBroadcastManager.
     */
    AbstractMap<BroadcastReceiver, ArrayList<IntentFilter>> registeredReceivers;
    JSONObject locateUserData = new JSONObject();
    Object mediationNetwork;

    /**
     * Per-display state is reset before showAd so flags or URL fields from an earlier ad cannot
     * leak into this one. The runnable runs when the subclass says data is ready: URL fields and
     * data are joined, a copy becomes videoData, tracking data is joined in, the display event is
     * sent, and, if URL fields arrived first, the extra impression follows at once.
     */
    final void trackDisplay(final JSONObject data, Activity currentActivity) {
        urlFields = null;
        extraImpressionSent = false;
        displaySent = false;
        redirectData = null;
        extraData = null;
        showAd(currentActivity, new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (urlFields != null) {
                    getAgent().copyJSONEntries(urlFields, data);
                }
                // Copied before trackingData is joined in, so the completion event later starts
                // from the display data alone.
                videoData = getAgent().copyJSONObject(data, true);

                getAgent().copyJSONEntries(data, trackingData);
                sendEvent(EVENT_AD_DISPLAYED, fillEventDetails(data, getAdType(),
                        adUnitId, extraData));

                // Set only after the display event, so trackImpression sends the extra impression
                // only once display is out.
                displaySent = true;
                // Handles URL fields that arrived before display; setting the flag stops
                // trackImpression from sending a second one.
                if (urlFields != null && !extraImpressionSent) {
                    extraImpressionSent = true;
                    sendEvent(EVENT_IMP_EXTRA, fillEventDetails(
                            getAgent().copyJSONObject(urlFields), getAdType(),
                            adUnitId, extraData));
                }
            }
        });
    }

    /**
     * If the click data carries URL fields, trackImpression records them and nothing is loaded.
     * Otherwise, with redirect data present, a URL is read from it and loaded into the web view
     * between two fixed parts from decodeUrlPart; an empty URL ends the call.
     */
    final void openClickUrl(JSONObject clickData, final WebView webView) {
        if (trackImpression(clickData)) {
            return;
        }

        if (redirectData != null) {
            final String url = redirectData.optString(decodeString('\0', 9, 0));
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // WebView methods must be called on the main thread, so the load is posted there.
            postOnMainThread(new SafeRunnable() {
                private final char[] urlKeyChars = {
                };
                private final long urlKey = -5649919584481140157L;

                @Override
                public final void safeRun() {
                    webView.loadUrl(decodeUrlPart('\0', 38, 0) + escapeScriptString(url)
                            + decodeUrlPart('\u198b', 3, 38));
                }

                // Builds size chars from urlKeyChars starting at startIndex, each XORed with i
                // times urlKey, narrowed to a char, and with seed; startIndex plus size must stay
                // within the array.
                private String decodeUrlPart(char seed, int size, int startIndex) {
                    if (urlKeyChars.length == 0) return "";
                    char[] chars = new char[size];
                    for (int i = 0; i < size; i++) {
                        chars[i] = (char) (urlKeyChars[startIndex + i] ^ i * urlKey ^ seed);
                    }
                    return new String(chars);
                }
            });
        }
    }

    /**
     * Returns false and changes nothing when data has none of the five keys; otherwise a copy
     * becomes urlFields and true is returned. The extra impression goes out here only once display
     * is sent and none was sent yet; before display, trackDisplay sends it from urlFields instead.
     */
    final boolean trackImpression(JSONObject data) {
        if (!data.has(EVENT_KEY_SOURCE_URL)
                && !data.has(EVENT_KEY_FINAL_URL)
                && !data.has(EVENT_KEY_DESTINATION_URL)
                && !data.has(EVENT_KEY_ADVERTISER_ID)
                && !data.has(EVENT_KEY_EMPTY)) {
            return false;
        }
        urlFields = getAgent().copyJSONObject(data, true);
        if (!extraImpressionSent && displaySent) {
            extraImpressionSent = true;
            sendEvent(EVENT_IMP_EXTRA, fillEventDetails(data, getAdType(), adUnitId,
                    extraData));
        }
        return true;
    }

    /**
     * Any intent this receiver gets has its data string cached as the destination URL. trackClose
     * later unregisters it through appContext, so the context must stay the one given here.
     */
    final void registerDestinationUrlReceiver(Context context) {
        appContext = context;
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(decodeString('\u7eb3', 35, 9));
        destinationUrlReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheDestinationUrl(intent.getDataString());
            }
        };
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(destinationUrlReceiver, localIntentFilter);
    }

    /**
     * Counts the event as a click only when the web view reports a user click. Click URLs starting
     * with any of five decoded prefixes are dropped and not tracked.
     */
    final void handleClick(JSONObject event, WebView webView, WebViewClientWrapper wrapper) {
        if (isClickedWebView(webView, wrapper)) {
            String clickUrl = event.optString(EVENT_KEY_CLICK_URL);
            if (!TextUtils.isEmpty(clickUrl)
                    && (clickUrl.startsWith(decodeString('\0', 13, 44))
                    || clickUrl.startsWith(decodeString('\u31ad', 22, 57))
                    || clickUrl.startsWith(decodeString('\0', 32, 79))
                    || clickUrl.startsWith(decodeString('\u1512', 18, 111))
                    || clickUrl.startsWith(decodeString('\u3844', 16, 129)))) {
                return;
            }
            trackClick(event);
        }
    }

    /**
     * Reads a Serializable extra under one key, then under a second if the first is absent, and
     * returns it only if it is a VastVideoConfig, else null. The intent must carry extras, since
     * getExtras() returns null when it has none.
     */
    static VastVideoConfig getVastConfig(Activity activity) {
        Serializable vastConfig = activity.getIntent().getExtras().getSerializable(
                decodeString('\u9d80', 17, 388)
        );
        if (vastConfig == null) {
            vastConfig = activity.getIntent().getExtras().getSerializable(
                    decodeString('\0', 24, 405)
            );
        }
        return vastConfig != null && vastConfig instanceof VastVideoConfig ?
                (VastVideoConfig) vastConfig : null;
    }

    /**
     * Cached URL fields are joined into the click data before the click event is built.
     */
    void trackClick(JSONObject data) {
        if (urlFields != null) {
            getAgent().copyJSONEntries(data, urlFields);
        }
        sendEvent(EVENT_AD_CLICKED, fillEventDetails(data, getAdType(), adUnitId,
                extraData));
    }

    /**
     * For a web view whose class name contains a decoded marker, the MraidBridge held by the
     * wrapped WebViewClient is read by reflection and TBMraidBridge decides whether it was
     * clicked; for any other view only a BaseHtmlWebView that reports wasClicked counts. Any
     * exception is reported and treated as not clicked.
     */
    private boolean isClickedWebView(WebView webView, WebViewClientWrapper wrapper) {
        try {
            return webView.getClass().getName().contains(decodeString('\0', 5, 145))
                    ? TBMraidBridge.isClicked((MraidBridge) getAgent().getFirstFieldOfType(
                    wrapper.getWrappedWebViewClient(), MraidBridge.class)
                    .get(wrapper.getWrappedWebViewClient()))
                    : (webView instanceof BaseHtmlWebView)
                    && ((BaseHtmlWebView) webView).wasClicked();
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 36, 150),
                    decodeString('\0', 40, 186) + e.getLocalizedMessage(),
                    decodeString('\0', 5, 226), e);
            return false;
        }
    }

    /**
     * Starts from a copy of videoData so the stored data is not changed, then joins in URL fields.
     * Exceptions are reported to the agent rather than thrown.
     */
    final void trackVideoCompleted() {
        try {
            JSONObject data = getAgent().copyJSONObject(videoData);
            if (urlFields != null) {
                getAgent().copyJSONEntries(data, urlFields);
            }
            sendEvent(EVENT_VIDEO_COMPLETED, fillEventDetails(data, getAdType(), adUnitId,
                    extraData));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 36, 150),
                    decodeString('\0', 35, 231), decodeString('\0', 5, 226), e);
        }
    }

    /**
     * Sends the close event and then clears the per-ad fields; trackingData, extraData, urlFields
     * and redirectData stay as they are, and trackDisplay resets the last three.
     */
    void trackClose(JSONObject data, Activity activity) {
        if (!isHandledElsewhere(activity)) {
            if (urlFields != null) {
                getAgent().copyJSONEntries(data, urlFields);
            }
            sendEvent(EVENT_AD_CLOSED, fillEventDetails(data, getAdType(), adUnitId,
                    extraData));
            clickUrl = null;
            videoData = null;
            adUnitId = null;
            mraidController = null;
            // appContext is cleared only together with the receiver, because it is needed to
            // unregister it.
            if (destinationUrlReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(destinationUrlReceiver);
                appContext = null;
                destinationUrlReceiver = null;
            }
        }
    }

    /**
     * Follows private fields by type: the activity's MraidController, that controller's AdReport,
     * then the report's AdResponse. The controller is kept for VideoPlayerReportHandler, and the
     * response goes to processAdResponse with a ResponseTrackingListener that runs onDataReady. On
     * any failure the error is reported and onDataReady runs at once, so showAd still goes on
     * without the data.
     */
    final void attachMraidController(MraidActivity mraidActivity, final Runnable onDataReady) {
        try {
            Field controllerField = getAgent().getFirstFieldOfType(mraidActivity.getClass(),
                    MraidController.class, false);
            controllerField.setAccessible(true);
            MraidController controller = (MraidController) controllerField.get(mraidActivity);
            mraidController = controller;

            Field adReportField = getAgent().getFirstFieldOfType(MraidController.class,
                    AdReport.class);
            adReportField.setAccessible(true);
            AdReport adReport = (AdReport) adReportField.get(controller);

            Field adResponseField = getAgent().getFirstFieldOfType(adReport, AdResponse.class);
            adResponseField.setAccessible(true);
            final AdResponse adResponse =  (AdResponse) adResponseField.get(adReport);

            processAdResponse(adResponse, new ResponseTrackingListener(this, adResponse, onDataReady));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 36, 150),
                    decodeString('\0', 43, 266) + e.getLocalizedMessage(),
                    decodeString('\0', 5, 226), e);
            onDataReady.run();
        }
    }

    /**
     * The list starts with the click-through URL, if any, followed by the first String field of
     * each impression, absolute and complete tracker in that order. Order matters because
     * matchesVastConfig compares two lists with equals. A tracker whose field can't be read is
     * reported and left out.
     */
    private List<String> collectTrackerUrls(VastVideoConfig config) {
        List<VastTracker> trackers = new ArrayList<>();
        if (config.getImpressionTrackers() != null) {
            trackers.addAll(config.getImpressionTrackers());
        }

        if (config.getAbsoluteTrackers() != null) {
            trackers.addAll(config.getAbsoluteTrackers());
        }

        if (config.getCompleteTrackers() != null) {
            trackers.addAll(config.getCompleteTrackers());
        }

        List<String> trackerUrls = new ArrayList<>();
        if (config.getClickThroughUrl() != null) {
            trackerUrls.add(config.getClickThroughUrl());
        }

        for (VastTracker tracker : trackers) {
            try {
                Field urlField = getAgent().getFirstFieldOfType(VastTracker.class, String.class);
                trackerUrls.add((String) urlField.get(tracker));
            } catch (Exception e) {
                getAgent().sendErrorForIntegration(decodeString('\0', 36, 150),
                        decodeString('\0', 29, 318),
                        getConnector().getConnectorDisplayName(), e);
            }
        }
        return trackerUrls;
    }

    /**
     * Scans LocalBroadcastManager's HashMap fields for the first whose first type argument is
     * BroadcastReceiver and returns that field's value from the app's manager instance. The cast
     * is unchecked, as the second type argument is not inspected. Null when no field matches or
     * reflection fails.
     */
    final HashMap<BroadcastReceiver, ArrayList<IntentFilter>> findReceiverMap() {
        try {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());

            for (Field field : getAgent().getFields(LocalBroadcastManager.class,
                    getAgent().createFieldDefBuilder().setTypeToFind(HashMap.class).build())) {
                if (field.getGenericType() instanceof ParameterizedType) {
                    Type[] typeArguments = ((ParameterizedType) field.getGenericType())
                            .getActualTypeArguments();
                    if (typeArguments.length > 0 && typeArguments[0].equals(BroadcastReceiver.class)) {
                        return (HashMap<BroadcastReceiver, ArrayList<IntentFilter>>)
                                field.get(broadcastManager);
                    }
                }
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 36, 150),
                    decodeString('\0', 21, 347), getConnector().getConnectorDisplayName(), e);
        }
        return null;
    }

    /**
     * Fills urlFields only when none are cached, so fields set earlier by trackImpression or a
     * previous call are kept.
     */
    void cacheUrlFields(String destinationUrl, String clickTrackingUrl) {
        if (urlFields == null) {
            urlFields = createEventData(destinationUrl, clickTrackingUrl);
        }
    }

    /**
     * Unlike cacheUrlFields, this replaces any cached fields with one destination-URL entry; a
     * null or empty URL is ignored.
     */
    void cacheDestinationUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            JSONObject data = new JSONObject();
            try {
                data.put(EVENT_KEY_DESTINATION_URL, url);
            } catch (JSONException ignored) {
                // an empty object is cached instead
            }
            urlFields = data;
        }
    }

    void callUtilsJs(JSONArray array, final Runnable runnable) {
        // The array is passed as JSON text; MopubJsCallback receives the runnable together with
        // this integration.
        callUtilsJsFunction(new MopubJsCallback(this, runnable), decodeString('\ucfac', 20, 368), array.toString());
    }

    /**
     * Searches the receiver with getObjectField, limit 5, for a ResponseBodyInterstitial whose
     * VAST config matches config, then reads its AdReport field. Null when no such interstitial is
     * found or its value is null.
     */
    AdReport findAdReport(EventForwardingBroadcastReceiver receiver, final VastVideoConfig config) {
        ObjectField objectField = getAgent().getObjectField(receiver,
                new VastInterstitialChecker(this, config),
                new MopubFieldGetter(this),
                Arrays.asList(new String[]{decodeString('\0', 9, 309)}), 5);
        if (objectField == null) {
            return null;
        }
        ResponseBodyInterstitial interstitial = (ResponseBodyInterstitial) objectField.getValue();
        if (interstitial == null) {
            return null;
        }
        return getObject(ResponseBodyInterstitial.class, interstitial,
                getAgent().createFieldDefBuilder().setTypeToFind(AdReport.class).build());
    }

    void deliverAdReport(final AdReport adReport, final AdReportCallback callback) {
        // The callback runs on the connector thread rather than the caller's.
        runOnConnectorThread(new AdReportTask(this, callback, adReport));
    }

    /**
     * Searches the interstitial's class and its superclasses for a VastVideoConfig field; null for
     * a null interstitial.
     */
    VastVideoConfig resolveVastConfig(ResponseBodyInterstitial interstitial) {
        if (interstitial == null) {
            return null;
        }
        FieldDefinition definition = getAgent().createFieldDefBuilder().setTypeToFind(VastVideoConfig.class)
                .searchInSuperclass(true).build();
        return getObject(interstitial.getClass(), interstitial, definition);
    }

    /**
     * Two configs match when their creative IDs are equal and their tracker URL lists are equal in
     * order. config must have a non-null creative ID.
     */
    boolean matchesVastConfig(VastVideoConfig config, VastVideoConfig otherConfig) {
        return config.getDspCreativeId().equals(otherConfig.getDspCreativeId())
                && collectTrackerUrls(config).equals(collectTrackerUrls(otherConfig));
    }

    // looks at up to 1000 characters after the marker, starting 10 characters before it
    static String extractUrl(String markup) {
        // The regex is applied with matches(), so it must cover the whole window. Example: marker
        // at index 50 of 2000-char markup gives end 1050 and start 40, a 1010-char window; marker
        // at index 5 starts at 0. markup must not be null.
        String marker = decodeString('\u3ed3', 13, 429);
        if (markup.contains(marker)) {
            int index = markup.indexOf(marker);
            int end = markup.length() < index + 1000 ? markup.length() : index + 1000;
            index = Math.max(0, index - 10);
            String part = markup.substring(index, end);
            Matcher matcher = Pattern.compile(decodeString('\ubcd6', 36, 442)).matcher(part);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }

    interface AdReportCallback {
        /**
         * Called with the report handed to deliverAdReport, on the connector thread.
         */
        void onAdReport(AdReport adReport);
    }

    JSONObject getTrackingData() {
        return trackingData;
    }

    void setTrackingData(JSONObject trackingData) {
        this.trackingData = trackingData;
    }

    JSONObject getExtraData() {
        return extraData;
    }

    void setExtraData(JSONObject extraData) {
        this.extraData = extraData;
    }

    JSONObject getVideoData() {
        // Created on demand so callers such as VideoPlayerReportHandler can put into it before
        // trackDisplay has set it.
        if (videoData == null) {
            videoData = new JSONObject();
        }
        return videoData;
    }

    void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    String getClickUrl() {
        return clickUrl;
    }

    void setClickUrl(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    Object getMraidController() {
        return mraidController;
    }

    // The data loaded for the ad's response; openClickUrl loads its redirect into the clicked web view.
    void setRedirectData(JSONObject loadedData) {
        redirectData = loadedData;
    }

    // Takes the network that the utils JS located for the ad's trackers.
    void setMediationNetwork(String network) {
        mediationNetwork = network;
        // The network is always stored in mediationNetwork, but it is added to trackingData only
        // when both are non-null.
        if (trackingData != null && network != null) {
            try {
                trackingData.put(EVENT_KEY_MEDIATION, network);
            } catch (JSONException ignored) {
                // the network stays unknown
            }
        }
    }

    private static String escapeScriptString(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.:/?=&".indexOf(c) >= 0) {
                builder.append(c);
            } else {
                builder.append(String.format("\\u%04x", (int) c));
            }
        }
        return builder.toString();
    }

    private static char[] stringKeyChars = {
    };
    private static long stringKey = 3024156907925855452L;
    /**
     * Builds size chars from stringKeyChars starting at startIndex, each XORed with i times
     * stringKey, narrowed to a char, and with seed. Nothing is cached, so each call builds a new
     * string.
     */
    private static String decodeString(char seed, int size, int startIndex) {
        if (stringKeyChars.length == 0) return "";
        char[] chars = new char[size];
        for (int i = 0; i < size; i ++) {
            chars[i] = (char) (stringKeyChars[startIndex + i] ^ i * stringKey ^ seed);
        }
        return new String(chars);
    }

    // Takes the tracking data loaded for an ad response, then sends the display.
    static final class ResponseTrackingListener implements JsonResultListener {
        private MopubVastIntegration owner;
        private AdResponse adResponse;
        private Runnable onDataReady;

        ResponseTrackingListener(MopubVastIntegration owner, AdResponse adResponse, Runnable onDataReady) {
            this.owner = owner;
            this.adResponse = adResponse;
            this.onDataReady = onDataReady;
        }

        @Override
        public final void onResult(final JSONObject loadedJson) {
            owner.setAdUnitId(adResponse.getAdUnitId());
            owner.setTrackingData(loadedJson);
            owner.setExtraData(MopubVastIntegration.buildTrackingJson(adResponse));

            owner.setRedirectData(loadedJson);

            String resolvedClickUrl = null;
            // The click URL comes from the response body first; otherwise from the first
            // impression URL from which UrlParser extracts a parameter, or stays null.
            String stringBodyUrl = MopubVastIntegration.extractUrl(adResponse.getStringBody());
            if (stringBodyUrl != null) {
                resolvedClickUrl = stringBodyUrl;
            }

            if (resolvedClickUrl == null) {
                Iterator<String> impressionIterator = MopubVastIntegration.collectImpressionUrls(adResponse).iterator();
                while (impressionIterator.hasNext()) {
                    String impressionUrl = impressionIterator.next();
                    String extracted = UrlParser.extractUrlParameter(impressionUrl);
                    if (extracted != null) {
                        resolvedClickUrl = extracted;
                        break;
                    }
                }
            }

            // When the loaded JSON already has a destination URL, its URL fields go through
            // trackImpression, which may send the extra impression; otherwise the resolved click
            // URL and click-tracking URL become urlFields, if none are cached.
            if (loadedJson.has(owner.EVENT_KEY_DESTINATION_URL)) {
                owner.trackImpression(owner.extractAndRemoveUrlFields(loadedJson));
            } else {
                owner.cacheUrlFields(resolvedClickUrl, adResponse.getClickTrackingUrl());
            }

            onDataReady.run();
        }
    }

    // Builds the tracking data of a video player activity from its ad report or its VAST config.
    static final class VideoPlayerReportHandler implements MopubVastIntegration.AdReportCallback {
        private static int branchState = 0;
        private static int branchSeed = 1;
        private static char[] encodedChars = {};
        private static long decodeKey = -3441133618386241685L;
        private MopubVastIntegration owner;
        private MraidVideoPlayerActivity playerActivity;
        private VastVideoConfig vastConfig;
        private Runnable onDataReady;

        VideoPlayerReportHandler(MopubVastIntegration owner, MraidVideoPlayerActivity playerActivity, VastVideoConfig vastConfig, Runnable onDataReady) {
            this.owner = owner;
            this.playerActivity = playerActivity;
            this.vastConfig = vastConfig;
            this.onDataReady = onDataReady;
        }

        @Override
        public final void onAdReport(AdReport report) {
            try {
                this.owner.setTrackingData(new JSONObject());
                this.owner.getTrackingData().put(decode('\ue571', 8, 0).intern(), this.playerActivity.getIntent().getExtras().getString(decode('\0', 21, 8).intern()));
                if (this.vastConfig == null) {
                    this.owner.getTrackingData().put(decode('\u4165', 10, 197).intern(), this.playerActivity.getIntent().getExtras().getString(decode('\u66c1', 9, 216).intern()));
                } else {
                    // extraData is replaced with an empty object; array collects every tracker URL
                    // seen below.
                    this.owner.setExtraData(new JSONObject());
                    JSONArray array = new JSONArray();
                    // Once the ad response has been read from the report, the VAST trackers are skipped
                    boolean responseRead = false;
                    if (report != null) {
                        int step = branchSeed + 57;
                        branchState = step % 128;
                        // The report's AdResponse is read only when the connector's SDK version
                        // compares at or above a decoded version; otherwise responseRead stays
                        // false and the VAST impression trackers are used instead.
                        boolean supported = this.owner.getAgent().versionCompare(this.owner.getConnector().getSdkVersion(), decode('\0', 5, 29).intern()) >= 0;
                        if (supported) {
                            responseRead = true;
                            step = branchSeed + 29;
                            branchState = step % 128;
                            Field declaredField = this.owner.getAgent().getFirstFieldOfType(report, AdResponse.class);
                            declaredField.setAccessible(true);
                            AdResponse resolved = (AdResponse) declaredField.get(report);
                            if (resolved != null) {
                                // With a controller attached, the ad unit set by
                                // attachMraidController is kept.
                                if (this.owner.getMraidController() == null) {
                                    step = branchSeed + 111;
                                    branchState = step % 128;
                                    this.owner.setAdUnitId(resolved.getAdUnitId());
                                }
                                this.owner.getTrackingData().put(decode('\u2abb', 9, 34).intern(), resolved.getNetworkType());
                                MopubVastIntegration.appendResponseInfo(resolved, this.owner.getTrackingData());
                                // Every impression URL goes into the array; those starting with
                                // either of two decoded prefixes also offer urlFields, and
                                // cacheUrlFields keeps only the first.
                                for (String url : MopubVastIntegration.collectImpressionUrls(resolved)) {
                                    array.put(url);
                                    boolean tracked = url.startsWith(decode('\u52cf', 20, 43).intern());
                                    if (!tracked) {
                                        int pick = branchState + 87;
                                        branchSeed = pick % 128;
                                        tracked = url.startsWith(decode('\0', 21, 63).intern());
                                    }
                                    if (tracked) {
                                        this.owner.cacheUrlFields(url, resolved.getClickTrackingUrl());
                                    }
                                    int next = branchSeed + 69;
                                    branchState = next % 128;
                                }
                            }
                        }
                    }
                    if (!responseRead) {
                        // Fallback path that reads each tracker's first String field; a tracker
                        // whose field can't be read is reported and skipped.
                        Iterator<VastTracker> it = this.vastConfig.getImpressionTrackers().iterator();
                        while (it.hasNext()) {
                            int pick = branchState + 61;
                            branchSeed = pick % 128;
                            VastTracker tracker = it.next();
                            String urlInternal = null;
                            try {
                                urlInternal = (String) this.owner.getAgent().getFirstFieldOfType(VastTracker.class, String.class).get(tracker);
                            } catch (Exception e) {
                                this.owner.getAgent().sendErrorForIntegration(decode('\0', 36, 84).intern(), decode('\0', 36, 120).intern() + e.getLocalizedMessage(), decode('\u435a', 5, 156).intern(), e);
                            }
                            if (urlInternal == null) {
                                continue;
                            }
                            pick = branchSeed + 69;
                            branchState = pick % 128;
                            // Without a controller, the ad unit and the network value come from
                            // query parameters of each tracker URL, so the last tracker wins. A
                            // missing ad-unit parameter leaves adUnitId unchanged, but org.json's
                            // put with a null value removes the network key.
                            if (this.owner.getMraidController() == null) {
                                Uri uri = Uri.parse(urlInternal);
                                String queryValue = uri.getQueryParameter(decode('\u8886', 9, 161).intern());
                                if (queryValue != null) {
                                    this.owner.setAdUnitId(queryValue);
                                }
                                this.owner.getTrackingData().put(decode('\u2abb', 9, 34).intern(), uri.getQueryParameter(decode('\0', 12, 170).intern()));
                            }
                            array.put(urlInternal);
                            if (urlInternal.startsWith(decode('\u52cf', 20, 43).intern()) || urlInternal.startsWith(decode('\0', 21, 63).intern())) {
                                this.owner.cacheUrlFields(urlInternal, this.vastConfig.getClickThroughUrl());
                            }
                        }
                    }
                    // The media URL goes under the same key the no-config branch uses for its
                    // second extra.
                    this.owner.getTrackingData().put(decode('\u23b6', 15, 182).intern(), this.vastConfig.getDspCreativeId());
                    this.owner.getTrackingData().put(decode('\u4165', 10, 197).intern(), this.vastConfig.getNetworkMediaFileUrl());
                    this.owner.getVideoData().put(decode('\ud270', 9, 207).intern(), array);
                    this.owner.setClickUrl(this.vastConfig.getClickThroughUrl());
                    // With no network stored, the click-through URL replaces the cached URL
                    // fields, joins the array, and the array goes to the utils JS with
                    // onDataReady; returning here keeps onDataReady from being run a second time
                    // below.
                    if (!this.owner.getTrackingData().has(decode('\u2abb', 9, 34).intern())) {
                        this.owner.cacheDestinationUrl(this.vastConfig.getClickThroughUrl());
                        array.put(this.vastConfig.getClickThroughUrl());
                        this.owner.callUtilsJs(array, this.onDataReady);
                        return;
                    }
                    this.onDataReady.run();
                    return;
                }
            } catch (Exception e) {
                // Any failure is reported and control falls to the final onDataReady, so the
                // caller still gets the signal.
                this.owner.getAgent().sendErrorForIntegration(decode('\0', 36, 84).intern(), decode('\0', 54, 225).intern() + e.getLocalizedMessage(), decode('\u435a', 5, 156).intern(), e);
            }
            this.onDataReady.run();
        }

        /**
         * Same XOR scheme as decodeString, but with this class's own table and key.
         */
        private static String decode(char c, int length, int offset) {
            if (encodedChars.length == 0) return "";
            char[] chars = new char[length];
            int step = branchSeed + 29;
            branchState = step % 128;
            int index = 0;
            while (index < length) {
                int pick = branchState + 113;
                branchSeed = pick % 128;
                chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ c);
                index++;
            }
            return new String(chars);
        }
    }

    // Receives the click broadcast and tracks the click on the connector thread.
    static final class ClickReceiver extends BroadcastReceiver {
        final MopubVastIntegration owner;

        ClickReceiver(MopubVastIntegration owner) {
            this.owner = owner;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // The intent is not read; tracking is handed off through onCallbackReceived instead of
            // being done inside onReceive.
            this.owner.onCallbackReceived(new ClickTask(this));
        }
    }

    // Tracks the click with the click URL added to the extra data.
    static final class ClickTask extends CallbackSafeRunnable {
        private static int branchState = 0;
        private static int branchSeed = 1;
        private static char[] encodedChars = {};
        private static long decodeKey = -5137153328119603900L;
        private ClickReceiver receiver;

        ClickTask(ClickReceiver receiver) {
            this.receiver = receiver;
        }

        @Override
        public final void safeRun() {
            int step = branchState + 35;
            branchSeed = step % 128;

            // Works on a copy so adding the click URL leaves the stored extraData unchanged. If
            // the put fails, the error is logged and the click is still tracked with the copy.
            JSONObject enriched = this.receiver.owner.getAgent().copyJSONObject(this.receiver.owner.getExtraData());
            try {
                enriched.put(this.receiver.owner.EVENT_KEY_CLICK_URL, this.receiver.owner.getClickUrl());
            } catch (JSONException e) {
                LogUtils.LogError(decode('\0', 36, 0).intern(), decode('\0', 25, 36).intern() + e.getLocalizedMessage());
                this.receiver.owner.trackClick(enriched);
                return;
            }
            step = branchState + 33;
            branchSeed = step % 128;
            this.receiver.owner.trackClick(enriched);
        }

        private static String decode(char c, int length, int offset) {
            int step = branchState + 51;
            branchSeed = step % 128;
            if (encodedChars.length == 0) return "";
            char[] chars = new char[length];
            for (int index = 0; index < length; index++) {
                chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ c);
            }
            String str = new String(chars);
            step = branchSeed + 107;
            branchState = step % 128;
            return str;
        }
    }

    // Hands an ad report to its callback.
    static final class AdReportTask extends SafeRunnable {
        private MopubVastIntegration owner;
        private MopubVastIntegration.AdReportCallback callback;
        private AdReport adReport;

        AdReportTask(MopubVastIntegration owner, MopubVastIntegration.AdReportCallback callback, AdReport adReport) {
            this.owner = owner;
            this.callback = callback;
            this.adReport = adReport;
        }

        @Override
        public final void safeRun() throws Exception {
            // Runs inside SafeRunnable.safeRun, which is declared to throw Exception, so callback
            // exceptions propagate to SafeRunnable.
            this.callback.onAdReport(this.adReport);
        }
    }

    // Matches an interstitial field whose VAST config is the given one.
    static final class VastInterstitialChecker implements ObjectFieldChecker {
        private MopubVastIntegration owner;
        private VastVideoConfig targetConfig;

        VastInterstitialChecker(MopubVastIntegration owner, VastVideoConfig targetConfig) {
            this.owner = owner;
            this.targetConfig = targetConfig;
        }

        @Override
        public final boolean check(ObjectField field) {
            if (field.getValue() == null) {
                return false;
            } else if (!(field.getValue() instanceof ResponseBodyInterstitial)) {
                return false;
            } else {
                ResponseBodyInterstitial iface = (ResponseBodyInterstitial) field.getValue();
                VastVideoConfig resolved = owner.resolveVastConfig(iface);

                if (resolved == null) return false;
                return owner.matchesVastConfig(targetConfig, resolved);
            }
        }
    }
}
