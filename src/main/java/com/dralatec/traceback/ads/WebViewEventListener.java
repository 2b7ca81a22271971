/*
 * Callbacks a WebViewEventDispatcher sends for one web view: bridge calls with a path and params,
 * navigations with a hyperlink flag, finished page loads, and console message text.
 */
package com.dralatec.traceback.ads;

import android.webkit.WebView;

/**
 * Receives what a tracked web view does: calls of the injected script's bridge, navigations, loaded pages and
 * console messages.
 */
interface WebViewEventListener {
    void onBridgeCall(WebView webView, String relativePath, String params);

    void onUrlNavigated(WebView webView, String url, boolean isHyperlink);

    void onPageProgress(WebView webView);

    void onMessage(WebView webView, String data);
}
