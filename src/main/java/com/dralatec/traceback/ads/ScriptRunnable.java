/*
 * Main-thread task that runs a script in a JsWebView's web view. When a callback is given, it
 * first stores the callback in the view's shared map under a fresh random id, which buildScript
 * wraps into the script so that the result can be routed back. If the web view is gone, the
 * callback gets the view's stored error message instead.
 */
package com.dralatec.traceback.ads;

import android.webkit.WebView;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.util.UUID;

/**
 * Runs a script in a {@link JsWebView} on the main thread; its result comes back through {@link JsBridge} under the
 * id the callback is kept with.
 */
final class ScriptRunnable extends SafeRunnable {
    private final JsWebView jsWebView;
    private final String script;
    private final JsCallback callback;

    ScriptRunnable(JsWebView jsWebView, String script, JsCallback callback) {
        this.jsWebView = jsWebView;
        this.script = script;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        WebView webView = jsWebView.webView;
        if (webView == null) {
            if (callback != null) {
                // No id is stored in this case, so nothing is left waiting in the map.
                callback.onError(jsWebView.errorMessage);
            }
            return;
        }
        // A random id per run keeps the results of runs in flight at the same time apart.
        String id = UUID.randomUUID().toString();
        if (callback != null) {
            // The map is shared with the code that resolves results, so writes are made under its
            // lock.
            synchronized (jsWebView.callbacks) {
                jsWebView.callbacks.put(id, callback);
            }
        }
        // The id is wrapped in even without a callback; then no entry waits under it.
        webView.evaluateJavascript(JsWebView.buildScript(id, script), null);
    }
}
