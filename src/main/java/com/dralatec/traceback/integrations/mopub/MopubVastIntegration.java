package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.mopub.common.AdReport;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.EventForwardingBroadcastReceiver;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.ResponseBodyInterstitial;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.MraidController;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.WebViewClientWrapper;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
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

    MopubVastIntegration(DralatecConnector agent) { super(agent); }

    abstract Advertising.AdType getAdType();
    abstract void showAd(Activity activity, Runnable showAdUiCallback);
    abstract boolean isActivityValid(Activity activity);

    JSONObject trackingData;
    JSONObject cachedData;
    JSONObject videoData;
    JSONObject extraData;

    private boolean extraImpressionSent;
    private boolean impressionSent;

    private Context appContext;
    private BroadcastReceiver localReceiver;
    JSONObject redirectData;

    String adUrl;
    String adMarkup;

    private MraidController mraidController;
    AbstractMap<BroadcastReceiver, ArrayList<IntentFilter>> registeredReceivers;
    JSONObject locateUserData = new JSONObject();
    Object locateMoPubAd;

    final void trackDisplay(final JSONObject data, Activity currentActivity) {
        cachedData = null;
        impressionSent = false;
        extraImpressionSent = false;
        redirectData = null;
        extraData = null;
        showAd(currentActivity, new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (cachedData != null) {
                    getAgent().copyJSONEntries(cachedData, data);
                }
                videoData = getAgent().copyJSONObject(data, true);

                getAgent().copyJSONEntries(data, trackingData);
                sendEvent(EVENT_AD_DISPLAYED, fillEventDetails(data, getAdType(),
                        adMarkup, extraData));

                extraImpressionSent = true;
                if (cachedData != null && !impressionSent) {
                    impressionSent = true;
                    sendEvent(EVENT_IMP_EXTRA, fillEventDetails(
                            getAgent().copyJSONObject(cachedData), getAdType(),
                            adMarkup, extraData));
                }
            }
        });
    }

    final void openClickUrl(JSONObject clickData, final WebView webView) {
        if (trackImpression(clickData)) {
            return;
        }

        if (redirectData != null) {
            final String url = redirectData.optString(decodeString('\0', 9, 0));
            if (TextUtils.isEmpty(url)) {
                return;
            }
            postOnMainThread(new SafeRunnable() {
                private final char[] urlKeyChars = {
                };
                private final long urlKey = -5649919584481140157L;

                @Override
                public final void safeRun() {
                    webView.loadUrl(decodeUrlPart('\0', 38, 0) + escapeScriptString(url)
                            + decodeUrlPart('\u198b', 3, 38));
                }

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

    final boolean trackImpression(JSONObject data) {
        if (!data.has(EVENT_KEY_SOURCE_URL)
                && !data.has(EVENT_KEY_FINAL_URL)
                && !data.has(EVENT_KEY_DESTINATION_URL)
                && !data.has(EVENT_KEY_ADVERTISER_ID)
                && !data.has(EVENT_KEY_EMPTY)) {
            return false;
        }
        cachedData = getAgent().copyJSONObject(data, true);
        if (!impressionSent && extraImpressionSent) {
            impressionSent = true;
            sendEvent(EVENT_IMP_EXTRA, fillEventDetails(data, getAdType(), adMarkup,
                    extraData));
        }
        return true;
    }

    final void registerReceiver2(Context context) {
        appContext = context;
        IntentFilter localIntentFilter = new IntentFilter();
        localIntentFilter.addAction(decodeString('\u7eb3', 35, 9));
        localReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cacheDestinationUrl(intent.getDataString());
            }
        };
        LocalBroadcastManager.getInstance(appContext)
                .registerReceiver(localReceiver, localIntentFilter);
    }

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

    void trackClick(JSONObject data) {
        if (cachedData != null) {
            getAgent().copyJSONEntries(data, cachedData);
        }
        sendEvent(EVENT_AD_CLICKED, fillEventDetails(data, getAdType(), adMarkup,
                extraData));
    }

    private boolean isClickedWebView(WebView webView, WebViewClientWrapper wrapper) {
        try {
            return webView.getClass().getName().contains(decodeString('\0', 5, 145))
                    ? TBMraidBridge.ˏ((MraidBridge) getAgent().getFirstFieldOfType(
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

    final void trackVideoCompleted() {
        try {
            JSONObject data = getAgent().copyJSONObject(videoData);
            if (cachedData != null) {
                getAgent().copyJSONEntries(data, cachedData);
            }
            sendEvent(EVENT_VIDEO_COMPLETED, fillEventDetails(data, getAdType(), adMarkup,
                    extraData));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 36, 150),
                    decodeString('\0', 35, 231), decodeString('\0', 5, 226), e);
        }
    }

    void trackClose(JSONObject data, Activity activity) {
        if (!isActivityValid(activity)) {
            if (cachedData != null) {
                getAgent().copyJSONEntries(data, cachedData);
            }
            sendEvent(EVENT_AD_CLOSED, fillEventDetails(data, getAdType(), adMarkup,
                    extraData));
            adUrl = null;
            videoData = null;
            adMarkup = null;
            mraidController = null;
            if (localReceiver != null) {
                LocalBroadcastManager.getInstance(appContext).unregisterReceiver(localReceiver);
                appContext = null;
                localReceiver = null;
            }
        }
    }

    final void attachMraidController(MraidActivity mraidActivity, final Runnable showAdUiCallback) {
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

            processAdResponse(adResponse, new MoPubIntegration$1(this, adResponse, showAdUiCallback));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 36, 150),
                    decodeString('\0', 43, 266) + e.getLocalizedMessage(),
                    decodeString('\0', 5, 226), e);
            showAdUiCallback.run();
        }
    }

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

    void cacheEventData(String first, String second) {
        if (cachedData == null) {
            cachedData = createEventData(first, second);
        }
    }

    void cacheDestinationUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            JSONObject data = new JSONObject();
            try {
                data.put(EVENT_KEY_DESTINATION_URL, url);
            } catch (JSONException ignored) {
                // an empty object is cached instead
            }
            cachedData = data;
        }
    }

    void callUtilsJs(JSONArray array, final Runnable runnable) {
        callUtilsJsFunction(new MopubJsCallback(this, runnable), decodeString('\ucfac', 20, 368), array.toString());
    }

    AdReport findAdReport(EventForwardingBroadcastReceiver receiver, final VastVideoConfig config) {
        ObjectField objectField = getAgent().getObjectField(receiver,
                new MoPubIntegration$10(this, config),
                new MopubFieldGetter(this),
                Arrays.asList(new String[]{decodeString('\0', 9, 309)}), 5);
        if (objectField == null) {
            return null;
        }
        ResponseBodyInterstitial interstitial = (ResponseBodyInterstitial) objectField.getValue();
        if (interstitial == null) {
            return null;
        }
        return (AdReport) getObject(ResponseBodyInterstitial.class, interstitial,
                getAgent().createFieldDefBuilder().setTypeToFind(AdReport.class).build());
    }

    void deliverAdReport(final AdReport adReport, final AdReportCallback callback) {
        runOnConnectorThread(new MoPubIntegration$6(this, callback, adReport));
    }

    VastVideoConfig resolveVastConfig(ResponseBodyInterstitial interstitial) {
        if (interstitial == null) {
            return null;
        }
        FieldDefinition definition = getAgent().createFieldDefBuilder().setTypeToFind(VastVideoConfig.class)
                .searchInSuperclass(true).build();
        return (VastVideoConfig) getObject(interstitial.getClass(), interstitial, definition);
    }

    boolean matchesVastConfig(VastVideoConfig config, VastVideoConfig otherConfig) {
        return config.getDspCreativeId().equals(otherConfig.getDspCreativeId())
                && collectTrackerUrls(config).equals(collectTrackerUrls(otherConfig));
    }

    // looks at up to 1000 characters after the marker, starting 10 characters before it
    static String extractUrl(String markup) {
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
        if (videoData == null) {
            videoData = new JSONObject();
        }
        return videoData;
    }

    void setAdUnitId(String adUnitId) {
        adMarkup = adUnitId;
    }

    String getClickUrl() {
        return adUrl;
    }

    void setClickUrl(String clickUrl) {
        adUrl = clickUrl;
    }

    Object getMraidController() {
        return mraidController;
    }

    // The data loaded for the ad's response; openClickUrl loads its redirect into the clicked web view.
    void applyTrackingDefaults(JSONObject loadedData) {
        redirectData = loadedData;
    }

    // Takes the network that the utils JS located for the ad's trackers.
    void integration(String network) {
        locateMoPubAd = network;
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
    private static String decodeString(char seed, int size, int startIndex) {
        if (stringKeyChars.length == 0) return "";
        char[] chars = new char[size];
        for (int i = 0; i < size; i ++) {
            chars[i] = (char) (stringKeyChars[startIndex + i] ^ i * stringKey ^ seed);
        }
        return new String(chars);
    }
}
