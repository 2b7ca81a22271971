/*
 * Receives script callbacks for a JsWebView and sends each one to the JsCallback registered under
 * its id in the view's callbacks map.
 */
package com.dralatec.traceback.ads;

import android.webkit.JavascriptInterface;

import com.dralatec.traceback.JsCallback;

/**
 * The JS interface of a {@link JsWebView}: its scripts report their result or error under the id of the call.
 */
final class JsBridge {
    private final JsWebView jsWebView;

    JsBridge(JsWebView jsWebView) {
        this.jsWebView = jsWebView;
    }

    @JavascriptInterface
    public final void onResult(String id, String result) {
        JsCallback callback = take(id);
        if (callback != null) {
            callback.onResult(result);
        }
    }

    @JavascriptInterface
    public final void onError(String id, String error) {
        JsCallback callback = take(id);
        if (callback != null) {
            callback.onError(error);
        }
    }

    private JsCallback take(String id) {
        // Removing under the map's lock lets each id be answered once: a second result or error
        // for the same id finds nothing and is ignored.
        synchronized (jsWebView.callbacks) {
            return jsWebView.callbacks.remove(id);
        }
    }
}
