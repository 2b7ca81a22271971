/*
 * Turns WebView events for one WebViewTracker into tracker calls. A bridge call is split into a
 * resource name and a payload, the resource is matched against strings built by decodeString, and
 * the payload is parsed into JSON for a visibility, click, custom-event or error report. URL
 * navigations become click reports, gated by the tracker's active flag and URL prefixes. Page
 * progress triggers a view refresh, and console messages are forwarded as chrome-client events.
 * The only state kept is the tracker reference.
 */
package com.dralatec.traceback.ads;

import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class WebViewJsListener implements WebViewEventListener {

    /**
     * Character table read by decodeString, where each call reads length entries starting at
     * offset.
     */
    private static char[] ENCODED_CHARS = {};
    private static long DECODE_KEY = 5479567526219292844L;

    private WebViewTracker tracker;

    WebViewJsListener(WebViewTracker tracker) {
        this.tracker = tracker;
    }

    /**
     * params must contain '?': without one, indexOf returns -1 and substring(0, -1) throws. Text
     * before the first '?' is the resource and the rest is the payload, so 'a?b?c' gives 'a' and
     * 'b?c'.
     */
    @Override
    public final void onBridgeCall(final WebView wv, final String relativePath, String params) {
        // params have the form 'resource?data'
        String resource = params.substring(0, params.indexOf('?'));
        String data = params.substring(params.indexOf('?') + 1);

        // Each branch compares against a distinct 6-char slice of the table, at offsets 0, 6, 12,
        // 18 and 24. A resource matching none of them is ignored.
        if (resource.equals(decodeString('\0', 0, 6).intern())) {
            tracker.notifyViewChanged(wv);
        } else if (resource.equals(decodeString('\0', 6, 6).intern())) {
            final JSONObject ad = WebViewTracker.decodeParams(data);
            tracker.addVisibilityFlag(ad, wv, tracker.createViewData(wv));
        } else if (resource.equals(decodeString('\0', 12, 6).intern())) {
            final JSONObject adInfo = WebViewTracker.decodeParams(data);
            tracker.onAdClickedFromJs(adInfo, wv, WebViewTracker.getClientWrapper(tracker), tracker.createViewData(wv));
        } else if (resource.equals(decodeString('\u4aee', 18, 6).intern())) {
            final JSONObject extra = WebViewTracker.decodeParams(data);
            // One key is dropped from the payload before it is passed on as a custom event.
            extra.remove(JsonKeys.decodedString49);
            tracker.onCustomEvent(extra, wv, tracker.createViewData(wv));
        } else if (resource.equals(decodeString('\0', 24, 6).intern())) {
            final JSONObject errorData = WebViewTracker.decodeParams(data);
            ErrorLogger.reportError(
                    errorData.optString(decodeString('\u09a8', 30, 6).intern()),
                    errorData.optString(decodeString('\u8188', 36, 6).intern()),
                    errorData.optString(decodeString('\0', 42, 6).intern()),
                    errorData.optString(decodeString('\0', 48, 6).intern())
                    );
        }
    }

    @Override
    public final void onUrlNavigated(WebView webView, String url, boolean isHyperlink) {
        // Navigations are ignored until the tracker is active, a flag set from creativePage in
        // initialize.
        if (!tracker.active) {
            return;
        }
        // A null or empty prefix list lets every URL through. Otherwise the break fires at most
        // one click, at the first matching prefix.
        if (tracker.urlPrefixes == null || tracker.urlPrefixes.isEmpty()) {
            fireClickEvent(webView, url, isHyperlink);
        } else {
            for (Object prefix : tracker.urlPrefixes) {
                if (url.startsWith((String) prefix)) {
                    fireClickEvent(webView, url, isHyperlink);
                    break;
                }
            }
        }
    }

    @Override
    public final void onPageProgress(WebView wv) {
        tracker.notifyViewChanged(wv);
    }

    private void fireClickEvent(WebView wv, String url, boolean isHyperlink) {
        final JSONObject adInfo = new JSONObject();
        // On JSONException the error is logged and adInfo is still reported with whatever keys
        // were already put. The hyperlink key is only added when isHyperlink is true.
        try {
            adInfo.put(JsonKeys.clickUrlKey, url);
            adInfo.put(JsonKeys.decodedString50, decodeString('\0', 54, 3).intern());
            adInfo.put(JsonKeys.originalUrlKey, wv.getOriginalUrl());
            if (isHyperlink) {
                adInfo.put(JsonKeys.hyperlinkKey, true);
            }
        } catch (JSONException ex) {
            LogUtils.LogError(decodeString('\u2893', 57, 23).intern(), decodeString('\0', 80, 27).intern() + ex.getLocalizedMessage());
        }
        tracker.onAdClicked(adInfo, wv, WebViewTracker.getClientWrapper(tracker), tracker.createViewData(wv));
    }

    @Override
    public final void onMessage(WebView wv, String data) {
        try {
            // The message is nested as dataObj inside consoleObj. Any exception is logged, not
            // rethrown.
            JSONObject dataObj = new JSONObject();
            dataObj.put(JsonKeys.decodedString60, data);
            dataObj.put(JsonKeys.decodedString61, JsonKeys.decodedString64);

            JSONObject consoleObj = new JSONObject();
            consoleObj.put(JsonKeys.decodedString59, dataObj);

            tracker.onWebChromeClientEvent(consoleObj, wv, this, tracker.createViewData(wv));
        } catch (Exception e) {
            ErrorLogger.logError(decodeString('\u2893', 57, 23).intern(), decodeString('\ube2e', 107, 29).intern(), e, false);
        }
    }

    // Decodes an obfuscated string constant stored in ENCODED_CHARS.
    private static String decodeString(char key, int offset, int length) {
        // Returns "" while the table is empty. Each output char is table[offset + i] XOR i *
        // DECODE_KEY XOR key, cut to 16 bits by the cast, so offset + length must lie within the
        // table.
        if (ENCODED_CHARS.length == 0) return "";
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (ENCODED_CHARS[offset + i] ^ i * DECODE_KEY ^ key);
        }
        return new String(result);
    }

}
