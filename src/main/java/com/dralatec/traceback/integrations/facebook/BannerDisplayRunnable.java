/*
 * Wraps the listener of the banner AdView that encloses a WebView, so the tracker sees clicks
 * while the existing listener still receives its callbacks.
 */
package com.dralatec.traceback.integrations.facebook;

import android.webkit.WebView;

import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.dralatec.traceback.SafeRunnable;

final class BannerDisplayRunnable extends SafeRunnable {
    private FacebookBannerTracker owner;
    private WebView webView;

    BannerDisplayRunnable(FacebookBannerTracker tracker, WebView webView) {
        this.owner = tracker;
        this.webView = webView;
    }

    @Override
    public void safeRun() throws Exception {
        // Null when the WebView has no AdView ancestor, and then nothing is changed.
        AdView adView = FacebookBannerTracker.adViewOf(this.webView);
        if (adView != null) {
            AdListener listener = FacebookBannerTracker.adListenerOf(this.owner, adView);
            // An existing wrapper is kept so that repeated display events do not nest wrappers and
            // report one click twice.
            if (!(listener instanceof FacebookBannerTracker.AdListenerWrapper)) {
                adView.setAdListener(this.owner.new AdListenerWrapper(listener, this.webView));
            }
        }

    }
}
