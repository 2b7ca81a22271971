/*
 * Tracks ad WebViews and enriches their reports before passing them to AdListenerBase.
 * attachWebView gives each view a dispatcher and a WebViewJsListener, keeps the dispatcher in a
 * weak map keyed by the view, and registers for layout changes. Layout changes, page progress and
 * bridge calls reach notifyViewChanged, which injects the script once the page is loaded and
 * tracking is enabled. initialize must run before any view change, because notifyViewChanged uses
 * the injector it creates. release undoes the listener registrations.
 */
package com.dralatec.traceback.ads;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.WebViewClientWrapper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class WebViewTracker<T> extends AdListenerBase implements View.OnLayoutChangeListener {

    private static long STRING_KEY = -1027495355323996318L;

    private boolean trackingEnabled;
    private boolean debugEnabled;
    /**
     * Read by WebViewJsListener.onUrlNavigated, where null or empty means no URL filtering.
     */
    List<String> urlPrefixes;
    boolean active;
    private String logTag;
    /**
     * Dispatcher of the first attached view, used by getWebView and getClientWrapper. Cleared by
     * release.
     */
    WebViewEventDispatcher dispatcher;
    private List<WebViewEventListener> listeners = new ArrayList<WebViewEventListener>();
    /**
     * Weak keys let a collected WebView drop out of the map even without release.
     */
    private Map<WebView, WebViewEventDispatcher> dispatchers = new WeakHashMap<WebView, WebViewEventDispatcher>();
    private ScriptInjector scriptInjector;

    //region public api

    @Override
    public void onAdDisplayed(JSONObject ad, Object sender, Object userData) {
        // sender must be a WebView, otherwise the cast throws ClassCastException.
        addVisibilityFlag(ad, (WebView) sender, (T) userData);
    }

    @Override
    public void onAdDisplayedExtra(JSONObject ad, Object sender, Object userData) {
        WebView webView = (WebView) sender;
        ad.remove(JsonKeys.decodedString49);
        super.onAdDisplayedExtra(ad, webView, userData);
    }

    //endregion


    final void initialize(String logTag, String jsSource, List<String> urlPrefixes, boolean enableTracking,
                          boolean enableDebug, boolean creativePage) {
        // The logTag given here goes only to the ScriptInjector. getSessionKey returns the value
        // set by setLogTag instead.
        this.trackingEnabled = enableTracking;
        this.debugEnabled = enableDebug;
        this.scriptInjector = new ScriptInjector(jsSource, logTag);
        this.active = creativePage;
        this.urlPrefixes = urlPrefixes;
    }

    public final void release() {
        // Every tracked listener is removed from every dispatcher, not only from the one it was
        // added to.
        for (final WebView wv : dispatchers.keySet()) {
            wv.removeOnLayoutChangeListener(this);
            WebViewEventDispatcher dispatcher = dispatchers.get(wv);
            for(WebViewEventListener listener: listeners) {
                dispatcher.removeListener(listener);
            }
        }
        listeners.clear();
        this.dispatcher = null;
        dispatchers.clear();
    }

    public final WebView getWebView() {
        return dispatcher != null ? dispatcher.getWebView() : null;
    }

    public final void attachWebView(WebView wv) {
        if(wv == null) return;

        // Repeat attaches are ignored, so each view gets exactly one listener and one layout
        // registration.
        if (!dispatchers.containsKey(wv)) {

            final WebViewEventDispatcher dispatcher = WebViewEventDispatcher.getInstance(wv, decodeString("").intern(), debugEnabled);
            if (this.dispatcher == null) {
                this.dispatcher = dispatcher;
            }
            dispatchers.put(wv, dispatcher);
            WebViewJsListener jsListener = new WebViewJsListener(this);
            listeners.add(jsListener);
            dispatcher.addListener(jsListener);

            // The view is refreshed once right away, before later changes arrive through
            // onLayoutChange.
            notifyViewChanged(wv);
            wv.addOnLayoutChangeListener(this);
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        try {
            // Catching Throwable keeps any failure from propagating out of the layout callback
            // into the view's layout pass.
            if (!(view instanceof WebView)) return;
            final WebView wv = (WebView) view;
            if (!dispatchers.containsKey(wv)) return;
            notifyViewChanged(wv);
        } catch (Throwable t) {
            ErrorLogger.logError(decodeString("").intern(), decodeString("").intern(), t, false);
        }
    }

    abstract T createViewData(WebView wv);

    public final void attachWebViews(List<WebView> webViews) {
        if (webViews != null)
            for (WebView webView : webViews) {
                attachWebView(webView);
            }
    }

    void notifyViewChanged(WebView wv) {
        // When tracking is enabled, wv must already be attached: an unknown view yields a null
        // dispatcher and the isPageLoaded call throws.
        WebViewEventDispatcher dispatcher = dispatchers.get(wv);
        if (!trackingEnabled) return;
        if (dispatcher.isPageLoaded()) {
            scriptInjector.inject(wv);
        }
    }

    static JSONObject decodeParams(String params) {
        try {
            // Only payloads starting with the prefix are parsed: the first char is dropped, the
            // rest is URL-decoded, then parsed as JSON. A missing prefix, empty text or any
            // failure returns an empty JSONObject, never null.
            if (params.startsWith(decodeString("").intern())) {
                final String plainTxt = URLDecoder.decode(params.substring(1), decodeString("").intern());
                if (!TextUtils.isEmpty(plainTxt)) return new JSONObject(plainTxt);

            }
        } catch (Exception ex) {
            LogUtils.LogError(decodeString("").intern(), decodeString("").intern(), ex);
        }
        return new JSONObject();
    }

    public final void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    @Override
    public final String getSessionKey(Object sender) {
        return logTag;
    }


    /**
     * This method sets a flag on the passed ad object. It will be true if the webview object is
     * attached to the app window, and false otherwise.
     */
    public final void addVisibilityFlag(JSONObject ad, WebView wv, T userData) {
        if (wv == null) {
            super.onAdDisplayed(ad, wv, userData);
            return;
        }
        try {
            // The flag is true when wv holds a window token, meaning it is attached to a window. A
            // JSONException is ignored and the ad is still reported.
            ad.put(JsonKeys.visibleKey, wv.getWindowToken() != null);
        } catch (JSONException jsEx) {
        }
        super.onAdDisplayed(ad, wv, userData);
    }

    static WebViewClientWrapper getClientWrapper(WebViewTracker tracker) {
        return tracker.dispatcher != null ? tracker.dispatcher.getClientWrapper() : null;
    }

    // Decodes an obfuscated string constant; the first char is the per-string key.
    private static String decodeString(String encoded) {
        char[] chars = encoded.toCharArray();
        // The first char is the key, so the result is one char shorter than the input, e.g. 4
        // chars in gives 3 out. Each output char is in[i] XOR i * key XOR STRING_KEY, cut to 16
        // bits.
        if (chars.length == 0) return "";
        char key = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            result[i - 1] = (char) (chars[i] ^ i * key ^ STRING_KEY);
        }
        return new String(result);
    }
}
