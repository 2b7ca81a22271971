/*
 * Keeps at most one dispatcher per web view in a static weak map, so repeated getInstance calls
 * for a view share the same listeners and hooks. Building one installs, through a WebViewHolder, a
 * client that records page loads and reports navigations, a chrome client that forwards console
 * messages, and a JavaScript interface whose call() forwards bridge calls. Every notification
 * iterates a snapshot of the listener list, so a listener may add or remove listeners during its
 * callback.
 */
package com.dralatec.traceback.ads;

import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.WebViewClientWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One per tracked web view: hooks its clients and a JS bridge and tells its {@link WebViewEventListener}s what the
 * web view does.
 */
final class WebViewEventDispatcher {
    private static final Map<WebView, WebViewEventDispatcher> instances = new WeakHashMap<>();

    private final WebViewHolder holder;
    private final boolean debug;
    private final List<WebViewEventListener> listeners = new ArrayList<>();
    private boolean pageLoaded;

    /**
     * The bridge name and debug flag only take effect on first creation; later calls for the same
     * view get the existing dispatcher whatever they pass.
     */
    static synchronized WebViewEventDispatcher getInstance(WebView webView, String bridgeName, boolean debug) {
        WebViewEventDispatcher dispatcher = instances.get(webView);
        if (dispatcher == null) {
            dispatcher = new WebViewEventDispatcher(webView, bridgeName, debug);
            instances.put(webView, dispatcher);
        }
        return dispatcher;
    }

    private WebViewEventDispatcher(WebView webView, String bridgeName, boolean debug) {
        this.debug = debug;
        this.holder = new WebViewHolder(webView);
        // A page already shown when tracking starts counts as loaded.
        this.pageLoaded = webView.getProgress() >= 100 || webView.getUrl() != null;
        holder.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Once true, it is never set back to false here, so later navigations do not clear
                // it.
                pageLoaded = true;
                for (WebViewEventListener listener : snapshot()) {
                    listener.onPageProgress(view);
                }
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebView.HitTestResult hit = view.getHitTestResult();
                // A null hit result, or one of UNKNOWN_TYPE, counts as not a hyperlink; any other
                // type counts as one.
                boolean isHyperlink = hit != null && hit.getType() != WebView.HitTestResult.UNKNOWN_TYPE;
                for (WebViewEventListener listener : snapshot()) {
                    listener.onUrlNavigated(view, url, isHyperlink);
                }
                // Returning false lets the web view load the URL itself.
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Routes the request-based overload into the string form, so listeners see one
                // path.
                return shouldOverrideUrlLoading(view, request.getUrl().toString());
            }
        });
        holder.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                for (WebViewEventListener listener : snapshot()) {
                    listener.onMessage(holder.getWebView(), consoleMessage.message());
                }
                // Returning false keeps the default console handling.
                return false;
            }
        });
        // Exposes Bridge to page scripts under the given name.
        webView.addJavascriptInterface(new Bridge(), bridgeName);
    }

    // The JS interface the injected script calls with "resource?data".
    final class Bridge {
        @JavascriptInterface
        public void call(String relativePath, String params) {
            WebView webView = holder.getWebView();
            for (WebViewEventListener listener : snapshot()) {
                listener.onBridgeCall(webView, relativePath, params);
            }
        }
    }

    /**
     * Copies the list under the lock, so callbacks run without holding it and may change the list.
     */
    private synchronized List<WebViewEventListener> snapshot() {
        return new ArrayList<>(listeners);
    }

    final WebView getWebView() {
        return holder.getWebView();
    }

    final synchronized void addListener(WebViewEventListener listener) {
        // Duplicates are ignored; null is not checked.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    final synchronized void removeListener(WebViewEventListener listener) {
        listeners.remove(listener);
    }

    final boolean isPageLoaded() {
        return pageLoaded;
    }

    final boolean isDebug() {
        return debug;
    }

    final WebViewClientWrapper getClientWrapper() {
        return holder.getWebViewClientWrapper();
    }
}
