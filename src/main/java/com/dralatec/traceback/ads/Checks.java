/*
 * Holds the current web-view settings and reads the clients set on a web view.
 */
package com.dralatec.traceback.ads;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Holds the web-view settings of the latest session settings and reads the clients set on a web view.
 */
final class Checks {
    /**
     * volatile lets a settings object replaced on one thread be seen by readers on others, and the
     * default instance means readers never see null.
     */
    private static volatile AdSettings2 settings = new AdSettings2();

    private Checks() {
    }

    /** Takes the settings built from the latest session settings. */
    static void setSettings(AdSettings2 newSettings) {
        // A null argument is ignored and the previous settings stay in place.
        if (newSettings != null) {
            settings = newSettings;
        }
    }

    static WebViewClient getWebViewClient(WebView webView) {
        // WebView.getWebViewClient and getWebChromeClient exist only from API level 26.
        return webView.getWebViewClient();
    }

    static WebChromeClient getWebChromeClient(WebView webView) {
        return webView.getWebChromeClient();
    }
}
