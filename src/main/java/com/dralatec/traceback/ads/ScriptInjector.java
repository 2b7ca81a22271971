/*
 * Runs one fixed script in a web view, logging any failure under the given tag instead of
 * throwing.
 */
package com.dralatec.traceback.ads;

import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Injects a connector's web-view script into an ad web view.
 */
final class ScriptInjector {
    private final String script;
    private final String tag;

    ScriptInjector(String script, String tag) {
        this.script = script;
        this.tag = tag;
    }

    final void inject(WebView webView) {
        // A null web view or a null or empty script does nothing.
        if (webView == null || TextUtils.isEmpty(script)) {
            return;
        }
        try {
            // No result callback is passed, so the script's return value is dropped.
            webView.evaluateJavascript(script, null);
        } catch (Throwable t) {
            ErrorLogger.logError(tag, ScriptInjector.class.getSimpleName(), t, false);
        }
    }
}
