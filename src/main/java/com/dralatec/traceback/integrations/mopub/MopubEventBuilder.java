/*
 * Shared helpers for the MoPub integrations that turn listener names, ad responses and click URLs
 * into the JSON the integrations register and send. An integration builds its listener parameters
 * with buildListenerParams, gathers URL and advertiser fields with createEventData or
 * extractAndRemoveUrlFields, and merges them into an event with fillEventDetails. Every
 * JSONException is logged under the concrete class's simple name and never thrown, so each method
 * still returns its object, possibly only partly filled.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.JsonResultListener;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the MoPub integrations: builds the listener parameters and the event data (ad type, ad unit, connector
 * and SDK versions, advertiser and URL fields) that the integrations send.
 */
abstract class MopubEventBuilder extends ConnectorAdListener {

    // Keys of an activity or view listener's parameters: the watched class, the listener's name (the suffix of the
    // local events it fires), its web-view JS and whether it is on. They are hidden names, like the keys the connector
    // and its ad holders read and the neighbours' listener parameters: they read "" (and overwrite each other).
    static final String LISTENER_KEY_CLASS = "";
    static final String LISTENER_KEY_NAME = "";
    static final String LISTENER_KEY_JS = "";
    static final String LISTENER_KEY_ENABLED = "";

    // URL and advertiser data found for an ad, by ad hash, until the ad's display is sent.
    final Map<String, JSONObject> urlFieldsByAdHash = new HashMap<>();

    MopubEventBuilder(DralatecConnector connector) {
        super(connector);
    }

    /**
     * @return the parameters of an activity or view listener that watches the given class under the given name
     */
    final JSONObject buildListenerParams(String className, String listenerName) {
        JSONObject params = new JSONObject();
        try {
            params.put(LISTENER_KEY_CLASS, className);
            params.put(LISTENER_KEY_NAME, listenerName);
            params.put(LISTENER_KEY_JS, getWebViewJs());
            // Listeners start enabled. An integration's destroy rebuilds these parameters from the
            // same two names to remove the listener, so the result should depend only on those
            // names.
            params.put(LISTENER_KEY_ENABLED, true);
        } catch (JSONException e) {
            LogUtils.LogError(getClass().getSimpleName(), e.getLocalizedMessage());
        }
        return params;
    }

    /**
     * @return a copy of the event with the extra data, the ad unit, the ad type and the connector's versions
     */
    final JSONObject fillEventDetails(JSONObject event, Advertising.AdType adType, String adUnitId, JSONObject extra) {
        // A null event starts a new object. The entries of extra are added first and the five
        // fixed keys are put after them, so the fixed keys replace any same-named key coming from
        // event or extra.
        JSONObject details = event != null ? getAgent().copyJSONObject(event) : new JSONObject();
        if (extra != null) {
            getAgent().copyJSONEntries(details, extra);
        }
        try {
            details.put(EVENT_KEY_AD_ID, adUnitId);
            // org.json's put with a null value removes the key. A null ad type or ad unit id
            // therefore leaves the event without that key instead of holding a null.
            details.put(EVENT_KEY_AD_TYPE, adType != null ? adType.getValue() : null);
            details.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            details.put(EVENT_KEY_IV, getConnector().getConnectorVersion());
            details.put(EVENT_KEY_SIV, getConnector().getFullSdkVersion());
        } catch (JSONException e) {
            LogUtils.LogError(getClass().getSimpleName(), e.getLocalizedMessage());
        }
        return details;
    }

    /**
     * @return the destination of a click with the tracking URL it went through and the advertiser's package
     */
    final JSONObject createEventData(String destinationUrl, String clickTrackingUrl) {
        JSONObject data = new JSONObject();
        try {
            // Null URLs drop their keys in the same way, so a missing destination or tracking URL
            // leaves no entry.
            data.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
            data.put(EVENT_KEY_SOURCE_URL, clickTrackingUrl);
            // The two advertiser fields are added only when a package name can be pulled from the
            // destination, and the id type then marks the id as a package name. A destination with
            // no package name gives just the URL fields.
            String packageName = destinationUrl != null ? getAgent().extractPackageNameFromString(destinationUrl) : null;
            if (packageName != null) {
                data.put(EVENT_KEY_ADVERTISER_ID, packageName);
                data.put(EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
            }
        } catch (JSONException e) {
            LogUtils.LogError(getClass().getSimpleName(), e.getLocalizedMessage());
        }
        return data;
    }

    /**
     * Moves the URL and advertiser fields of the given data into a new object.
     */
    final JSONObject extractAndRemoveUrlFields(JSONObject data) {
        JSONObject urlFields = new JSONObject();
        // Only these six keys are moved. Every other entry stays in data, which is changed in
        // place, so the caller's object loses the URL fields.
        String[] keys = {EVENT_KEY_DESTINATION_URL, EVENT_KEY_FINAL_URL, EVENT_KEY_SOURCE_URL,
                EVENT_KEY_ADVERTISER_ID, EVENT_KEY_ADVERTISER_ID_TYPE, EVENT_KEY_ADVERTISER_ID_SOURCE};
        for (String key : keys) {
            Object value = data.remove(key);
            // remove returns null for a key that is absent, so only keys the data actually had are
            // carried over. An empty result means none were present.
            if (value != null) {
                try {
                    urlFields.put(key, value);
                } catch (JSONException e) {
                    LogUtils.LogError(getClass().getSimpleName(), e.getLocalizedMessage());
                }
            }
        }
        return urlFields;
    }

    /**
     * Hands the advertiser data known from the ad response to the listener.
     */
    final void processAdResponse(AdResponse response, JsonResultListener listener) {
        // The listener is called at once, on the caller's thread, before this method returns.
        listener.onResult(buildTrackingJson(response));
    }

    /**
     * @return the ad response's data that goes with every event of the ad
     */
    static JSONObject buildTrackingJson(AdResponse response) {
        JSONObject tracking = new JSONObject();
        appendResponseInfo(response, tracking);
        return tracking;
    }

    /**
     * Adds the network that served the ad response to the given data.
     */
    static void appendResponseInfo(AdResponse response, JSONObject data) {
        // A null response, or one with no network type, adds nothing and leaves data as it was.
        if (response != null && response.getNetworkType() != null) {
            try {
                data.put(EVENT_KEY_MEDIATION, response.getNetworkType());
            } catch (JSONException e) {
                LogUtils.LogError(MopubEventBuilder.class.getSimpleName(), e.getLocalizedMessage());
            }
        }
    }

    /**
     * @return the impression tracking URLs of the ad response
     */
    static Iterable<String> collectImpressionUrls(AdResponse response) {
        // A new list is built on every call and filled from the response's list, so callers may
        // change it without touching the response. With no response or no URLs the list is empty,
        // never null.
        List<String> urls = new ArrayList<>();
        if (response != null && response.getImpressionTrackingUrls() != null) {
            urls.addAll(response.getImpressionTrackingUrls());
        }
        return urls;
    }
}
