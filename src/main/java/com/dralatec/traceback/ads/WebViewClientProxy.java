/*
 * Wraps a web view's existing client so the SDK's client sees each page start, page finish,
 * resource load and URL override before the app's client does. When there is no app client, the
 * WebViewClient defaults run in its place. getWrappedWebViewClient hands back the app's client.
 */
package com.dralatec.traceback.ads;

import android.graphics.Bitmap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.WebViewClientWrapper;

/**
 * A web view client that calls the SDK's client first, then the app's own client (or the default behaviour).
 */
final class WebViewClientProxy extends WebViewClient implements WebViewClientWrapper {
    /**
     * Only the callbacks overridden here are forwarded; any other callback runs WebViewClient's
     * default and reaches neither client. Null when the web view had no client of its own.
     */
    private final WebViewClient original;
    /**
     * Called without a null check in every callback, so it must not be null.
     */
    private final WebViewClient sdkClient;

    WebViewClientProxy(WebViewClient original, WebViewClient sdkClient) {
        this.original = original;
        this.sdkClient = sdkClient;
    }

    @Override
    public WebViewClient getWrappedWebViewClient() {
        return original;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The SDK's client always runs first, so it sees the event before the app's client can act
        // on it.
        sdkClient.onPageStarted(view, url, favicon);
        if (original != null) {
            original.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        sdkClient.onPageFinished(view, url);
        if (original != null) {
            original.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        sdkClient.onLoadResource(view, url);
        if (original != null) {
            original.onLoadResource(view, url);
        } else {
            super.onLoadResource(view, url);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The SDK client always runs, but its answer counts only when there is no app client; with
        // one, the app's answer is returned and the SDK's answer is dropped.
        boolean handled = sdkClient.shouldOverrideUrlLoading(view, url);
        return original != null ? original.shouldOverrideUrlLoading(view, url) : handled;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Same rule for the request-based overload.
        boolean handled = sdkClient.shouldOverrideUrlLoading(view, request);
        return original != null ? original.shouldOverrideUrlLoading(view, request) : handled;
    }
}
