/*
 * Reports MoPub banner ad displays and clicks to the connector. setupListeners attaches view
 * listeners described by buildViewParams, and destroy removes them with an identical parameter
 * object. register subscribes two local event handlers. Each handler recovers the MoPub AdResponse
 * from the banner WebView by reflection, runs it through processAdResponse, and sends an enriched
 * event. Per-ad state is shared across events through clickStates and urlFieldsByAdHash, keyed by
 * ad hash, so a display must be handled before a click can reuse the URL fields it cached.
 */
package com.dralatec.traceback.integrations.mopub;

import android.text.TextUtils;
import android.webkit.WebView;

import com.mopub.common.AdReport;
import com.mopub.mobileads.AdAlertGestureListener;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubView;
import com.mopub.mobileads.ViewGestureDetector;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.JsonResultListener;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class MoPubBannerIntegration extends MopubEventBuilder {
    private static char[] stringKey = {};
    private static long stringKeyFactor = -745770874891291189L;
    private static int clickStringShift = 75;
    private static char[] clickStringKey = {};
    private static boolean useCharInput = true;
    private static boolean useByteInput = true;
    /**
     * Keyed by ad hash. Each display resets the entry to false, and a click whose URL passes the
     * prefix test sets it to true; a missing entry is treated the same as false.
     */
    private Map<String, Boolean> clickStates = new HashMap<>();

    MoPubBannerIntegration(DralatecConnector connector) {
        super(connector);
    }

    @Override
    public final void setupListeners() {
        // The parameters are rebuilt on every call rather than stored, so setup and destroy
        // describe the same listeners.
        setupViewListeners(buildViewParams());
    }

    @Override
    public final void register() {
        // The event name is the base constant plus two decoded suffixes; the second suffix is the
        // same value buildViewParams stores in the view parameters.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decode('\0', 1, 0).intern() + decode('\uf28d', 11, 1).intern(), new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventDetails, Object... params) {
                final WebView view = (WebView) getParam(0, params);
                // getAdResponse returns null when the view type is unrecognised or any reflective
                // lookup fails.
                final AdResponse response = MoPubBannerIntegration.this.getAdResponse(view);
                MoPubBannerIntegration.this.processAdResponse(response, new JsonResultListener() {
                    @Override
                    public final void onResult(JSONObject jsonResult) {
                        MoPubBannerIntegration.this.getAgent().copyJSONEntries(jsonResult, MoPubBannerIntegration.buildTrackingJson(response));

                        // Falls back to the view's hash code in hex when the event carries no ad
                        // hash, e.g. hashCode 255 gives "ff"; the click handler uses the same
                        // fallback so both resolve to the same key.
                        String adHash = eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_AD_HASH, Integer.toHexString(view.hashCode()));
                        // Each new display starts the ad with no prefix-matching click recorded,
                        // so later clicks are counted as fresh clicks.
                        MoPubBannerIntegration.this.clickStates.put(adHash, false);
                        // Unlike adHash above, this key uses optString with no fallback, so it is
                        // the empty string when the event has no ad hash.
                        MoPubBannerIntegration.this.urlFieldsByAdHash.remove(eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_AD_HASH));

                        // Each put has its own try so one failure does not skip the rest; with a
                        // null default, org.json's put removes the key, so any field absent from
                        // eventDetails is cleared from jsonResult.
                        try {
                            jsonResult.put(MoPubBannerIntegration.this.EVENT_KEY_DESTINATION_URL, eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_DESTINATION_URL, null));
                        } catch (JSONException e) {
                        }
                        try {
                            jsonResult.put(MoPubBannerIntegration.this.EVENT_KEY_FINAL_URL, eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_FINAL_URL, null));
                        } catch (JSONException e) {
                        }
                        try {
                            jsonResult.put(MoPubBannerIntegration.this.EVENT_KEY_SOURCE_URL, eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_SOURCE_URL, null));
                        } catch (JSONException e) {
                        }
                        try {
                            jsonResult.put(MoPubBannerIntegration.this.EVENT_KEY_ADVERTISER_ID, eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_ADVERTISER_ID, null));
                        } catch (JSONException e) {
                        }
                        try {
                            jsonResult.put(MoPubBannerIntegration.this.EVENT_KEY_ADVERTISER_ID_TYPE, eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_ADVERTISER_ID_TYPE, null));
                        } catch (JSONException e) {
                        }
                        try {
                            jsonResult.put(MoPubBannerIntegration.this.EVENT_KEY_ADVERTISER_ID_SOURCE, eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_ADVERTISER_ID_SOURCE, null));
                        } catch (JSONException e) {
                        }
                        // buildClickParams either extracts the URL and advertiser fields already
                        // present in jsonResult or derives them from a click URL; it returns null
                        // when neither source yields anything.
                        JSONObject adDetails = MoPubBannerIntegration.this.buildClickParams(response, jsonResult);
                        // Only a non-null result holding at least one URL or advertiser key is
                        // cached under the ad hash and merged into eventDetails; a null result
                        // leaves both untouched.
                        if (adDetails == null) {
                        } else if (adDetails.has(MoPubBannerIntegration.this.EVENT_KEY_SOURCE_URL) || adDetails.has(MoPubBannerIntegration.this.EVENT_KEY_FINAL_URL) || adDetails.has(MoPubBannerIntegration.this.EVENT_KEY_DESTINATION_URL) || adDetails.has(MoPubBannerIntegration.this.EVENT_KEY_ADVERTISER_ID)) {
                            MoPubBannerIntegration.this.urlFieldsByAdHash.put(eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_AD_HASH), adDetails);
                            MoPubBannerIntegration.this.getAgent().copyJSONEntries(eventDetails, adDetails);
                        }
                        // Merges whatever is cached for this hash into eventDetails before the
                        // event is built.
                        if (MoPubBannerIntegration.this.urlFieldsByAdHash.get(eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_AD_HASH)) != null) {
                            MoPubBannerIntegration.this.getAgent().copyJSONEntries(eventDetails, MoPubBannerIntegration.this.urlFieldsByAdHash.get(eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_AD_HASH)));
                        }
                        // The outgoing event combines eventDetails, the banner ad type, the ad
                        // unit id from the response and the processed jsonResult.
                        MoPubBannerIntegration.this.sendEvent(MoPubBannerIntegration.this.EVENT_AD_DISPLAYED, MoPubBannerIntegration.this.fillEventDetails(eventDetails, Advertising.AdType.BANNER, response.getAdUnitId(), jsonResult));
                    }
                });
            }
        });
        registerForEvent(EVENT_INTG_AD_CLICKED + decode('\0', 1, 0).intern() + decode('\uf28d', 11, 1).intern(), new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventDetails, Object... params) {
                final WebView view = (WebView) getParam(0, params);
                // Only MRAID and HTML banner views can report a click; any other view type sends
                // an error, wasClicked stays false and no event is sent.
                boolean wasClicked = false;
                if (view instanceof MraidBridge.MraidWebView) {
                    // The MRAID click state is read from the bridge that getMraidBridge pulls out
                    // by reflection.
                    wasClicked = TBMraidBridge.isClicked(MoPubBannerIntegration.this.getMraidBridge(view));
                } else if (view instanceof HtmlBannerWebView) {
                    wasClicked = ((HtmlBannerWebView) view).wasClicked();
                } else {
                    MoPubBannerIntegration.this.getAgent().sendErrorForIntegration(decode('\u0412', 26, 98).intern(), decode('\ub5d4', 56, 164).intern() + view.getClass(), decode('\u64b4', 5, 220).intern(), null);
                }
                if (wasClicked) {
                    final AdResponse response = MoPubBannerIntegration.this.getAdResponse(view);
                    MoPubBannerIntegration.this.processAdResponse(response, new JsonResultListener() {
                        @Override
                        public final void onResult(JSONObject advertiserInfo) {
                            JSONObject eventData = MoPubBannerIntegration.this.fillEventDetails(eventDetails, Advertising.AdType.BANNER, response.getAdUnitId(), advertiserInfo);
                            String clickUrl = eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_CLICK_URL);
                            // Uses the same hash fallback as the display handler so both handlers
                            // agree on the key.
                            String adHash = eventDetails.optString(MoPubBannerIntegration.this.EVENT_KEY_AD_HASH, Integer.toHexString(view.hashCode()));
                            // Decides how the click is reported. A URL that is empty or fails the
                            // prefix test is sent as AD_CLICKED while no prefix-matching click is
                            // recorded, and as CLICK_EXTRA afterwards. For example, display sets
                            // false; a non-matching click gives AD_CLICKED; a matching click sets
                            // true and gives AD_CLICKED; a later non-matching click gives
                            // CLICK_EXTRA.
                            if (TextUtils.isEmpty(clickUrl) || !clickUrl.startsWith(decodeIndexed(127, null, null, "").intern())) {
                                if (MoPubBannerIntegration.this.clickStates.get(adHash) == null || !MoPubBannerIntegration.this.clickStates.get(adHash).booleanValue()) {
                                    if (MoPubBannerIntegration.this.urlFieldsByAdHash.get(adHash) != null) {
                                        MoPubBannerIntegration.this.getAgent().copyJSONEntries(eventData, MoPubBannerIntegration.this.urlFieldsByAdHash.get(adHash));
                                    }
                                    MoPubBannerIntegration.this.sendEvent(MoPubBannerIntegration.this.EVENT_AD_CLICKED, eventData);
                                    return;
                                }
                                // Extra clicks are sent without the cached URL fields.
                                MoPubBannerIntegration.this.sendEvent(MoPubBannerIntegration.this.EVENT_CLICK_EXTRA, eventData);
                                return;
                            }
                            // A prefix-matching click is always reported as AD_CLICKED and marks
                            // the ad so later non-matching clicks become extras.
                            MoPubBannerIntegration.this.clickStates.put(adHash, true);
                            if (MoPubBannerIntegration.this.urlFieldsByAdHash.get(adHash) != null) {
                                MoPubBannerIntegration.this.getAgent().copyJSONEntries(eventData, MoPubBannerIntegration.this.urlFieldsByAdHash.get(adHash));
                            }
                            MoPubBannerIntegration.this.sendEvent(MoPubBannerIntegration.this.EVENT_AD_CLICKED, eventData);
                        }
                    });
                }
            }
        });
    }

    @Override
    public final void destroy() {
        // Must receive the same parameters setupListeners used so the matching listeners are
        // removed.
        removeViewListeners(buildViewParams());
    }

    /**
     * Builds six entries, including the MoPubView class name and the script from getWebViewJs. On
     * a JSONException the error is logged and the partly filled object is still returned.
     */
    private JSONObject buildViewParams() {
        JSONObject params = new JSONObject();
        try {
            params.put(decode('\uae38', 15, 12).intern(), MoPubView.class.getName());
            params.put(decode('\0', 13, 27).intern(), decode('\ua660', 9, 40).intern());
            params.put(decode('\0', 14, 49).intern(), decode('\uf28d', 11, 1).intern());
            params.put(decode('\0', 16, 63).intern(), true);
            params.put(decode('\0', 9, 79).intern(), "");
            params.put(decode('\0', 10, 88).intern(), getWebViewJs());
        } catch (JSONException e) {
            LogUtils.LogError(decode('\u0412', 26, 98).intern(), decode('\ue6de', 29, 124).intern() + e + decode('\0', 3, 153).intern() + e.getLocalizedMessage());
        }
        return params;
    }

    /**
     * Tried in order: existing URL or advertiser keys in advertiserInfo, a URL parameter from one
     * of its fields, then a URL parameter from the response's click-tracking URL.
     */
    final JSONObject buildClickParams(AdResponse response, JSONObject advertiserInfo) {
        if (advertiserInfo.has(this.EVENT_KEY_DESTINATION_URL) || advertiserInfo.has(this.EVENT_KEY_FINAL_URL) || advertiserInfo.has(this.EVENT_KEY_SOURCE_URL) || advertiserInfo.has(this.EVENT_KEY_ADVERTISER_ID)) {
            // When any of these keys is already present, they are handled by
            // extractAndRemoveUrlFields and no URL parsing takes place.
            return extractAndRemoveUrlFields(advertiserInfo);
        }
        String destinationUrl = UrlParser.extractUrlParameter(advertiserInfo.optString(decode('\ued5b', 8, 156).intern()));
        if (destinationUrl == null) {
            // Used only when advertiserInfo yields no destination URL.
            destinationUrl = UrlParser.extractUrlParameter(response.getClickTrackingUrl());
        }
        if (destinationUrl == null) {
            if (!advertiserInfo.has(this.EVENT_KEY_SOURCE_URL)) {
                return null;
            }
            try {
                JSONObject result = new JSONObject();
                result.put(this.EVENT_KEY_SOURCE_URL, advertiserInfo.optString(this.EVENT_KEY_SOURCE_URL));
                return result;
            } catch (Exception e) {
                return null;
            }
        }
        // The event data pairs the extracted destination with the raw click-tracking URL it may
        // have come from.
        return createEventData(destinationUrl, response.getClickTrackingUrl());
    }

    /**
     * Walks private fields by reflection to reach the AdResponse. The MRAID bridge, or the HTML
     * view's alert gesture listener, serves as the holder of an AdReport, and the AdResponse is
     * read from that AdReport.
     */
    private AdResponse getAdResponse(WebView view) {
        Object adReportHolder = null;
        try {
            if (view instanceof MraidBridge.MraidWebView) {
                adReportHolder = getMraidBridge(view);
            } else if (view instanceof HtmlBannerWebView) {
                // Finds the gesture detector field on BaseHtmlWebView by matching against the
                // ViewGestureDetector class name.
                Field gestureDetectorField = getAgent().getFirstFieldWithPrefix(BaseHtmlWebView.class, ViewGestureDetector.class.getName());
                gestureDetectorField.setAccessible(true);
                ViewGestureDetector gestureDetector = (ViewGestureDetector) gestureDetectorField.get(view);
                // The gesture detector's AdAlertGestureListener field is the object that holds the
                // AdReport for HTML banners.
                Field errorListenerField = getAgent().getFirstFieldOfType(gestureDetector, AdAlertGestureListener.class);
                errorListenerField.setAccessible(true);
                adReportHolder = errorListenerField.get(gestureDetector);
            } else {
                getAgent().sendErrorForIntegration(decode('\u0412', 26, 98).intern(), decode('\0', 37, 225).intern() + view.getClass(), decode('\u64b4', 5, 220).intern(), null);
            }
            // An unrecognised view type leaves the holder null, so the method returns null after
            // reporting the error.
            if (adReportHolder == null) {
                return null;
            }
            Field adReportField = getAgent().getFirstFieldOfType(adReportHolder, AdReport.class);
            AdReport adReport = (AdReport) adReportField.get(adReportHolder);
            Field adResponseField = getAgent().getFirstFieldOfType(adReport, AdResponse.class);
            adResponseField.setAccessible(true);
            return (AdResponse) adResponseField.get(adReport);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\u0412', 26, 98).intern(), decode('\0', 37, 262).intern() + e.getLocalizedMessage(), decode('\u64b4', 5, 220).intern(), e);
            return null;
        }
    }

    private MraidBridge getMraidBridge(WebView view) {
        try {
            // Two steps are needed: first a field on MraidWebView matched by the MraidBridge class
            // name, then the MraidBridge-typed field inside the object it holds.
            Field bridgeHolderField = getAgent().getFirstFieldWithPrefix(MraidBridge.MraidWebView.class, MraidBridge.class.getName());
            bridgeHolderField.setAccessible(true);
            Object bridgeHolder = bridgeHolderField.get(view);
            Field bridgeField = getAgent().getFirstFieldOfType(bridgeHolder, MraidBridge.class);
            bridgeField.setAccessible(true);
            return (MraidBridge) bridgeField.get(bridgeHolder);
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decode('\u0412', 26, 98).intern(), decode('\u23d0', 40, 299).intern() + e.getLocalizedMessage(), decode('\u64b4', 5, 220).intern(), e);
            return null;
        }
    }

    // Rebuilds a string from the encoded key table, starting at the given offset.
    private static String decode(char mask, int length, int offset) {
        if (stringKey.length == 0) return "";
        char[] decoded = new char[length];
        for (int index = 0; index < length; index++) {
            // Each char is the key entry at offset plus index, XORed with index times the factor
            // and with the mask, then cut to 16 bits; at index 0 the factor term is zero, so only
            // the mask applies.
            decoded[index] = (char) (int) (stringKey[offset + index] ^ index * stringKeyFactor ^ mask);
        }
        return new String(decoded);
    }

    // Rebuilds a string from the click key table, reading the encoded input back to front.
    private static String decodeIndexed(int offset, int[] indices, String chars, String bytes) {
        try {
            if (bytes != null && bytes.isEmpty()) return "";
            byte[] encodedBytes = bytes != null ? bytes.getBytes("") : null;
            char[] encodedChars = chars != null ? chars.toCharArray() : null;
            char[] decoded;
            // Exactly one input is used, chosen by the flags: bytes first, then chars, then the
            // index array.
            if (useByteInput) {
                int length = encodedBytes.length;
                decoded = new char[length];
                for (int index = 0; index < length; index++) {
                    // Reads the input back to front, so for a length of 3 the first output char
                    // comes from element 2. The byte path adds the offset while the other paths
                    // subtract it, and every path subtracts the shift.
                    decoded[index] = (char) (clickStringKey[encodedBytes[length - 1 - index] + offset] - clickStringShift);
                }
            } else if (useCharInput) {
                int length = encodedChars.length;
                decoded = new char[length];
                for (int index = 0; index < length; index++) {
                    decoded[index] = (char) (clickStringKey[encodedChars[length - 1 - index] - offset] - clickStringShift);
                }
            } else {
                int length = indices.length;
                decoded = new char[length];
                for (int index = 0; index < length; index++) {
                    decoded[index] = (char) (clickStringKey[indices[length - 1 - index] - offset] - clickStringShift);
                }
            }
            return new String(decoded);
        } catch (Throwable thrown) {
            // Checked exceptions, such as an encoding failure from getBytes, leave this method
            // unchanged and unwrapped; the throw statement only satisfies Java's definite-exit
            // rule.
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows any throwable without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased at run time, so no ClassCastException occurs and the original
        // throwable propagates as is.
        throw (T) thrown;
    }
}
