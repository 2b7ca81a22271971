/*
 * Keeps weak references to a WebView and to the proxies installed on it, so this holder does not
 * keep the view alive. Each setter reads the view's current client and wraps it together with the
 * supplied one. It then installs that wrapper and records the outcome in a flag. A collected view
 * or any exception leaves the flag false. getWebViewClientWrapper returns the last proxy while it
 * is still reachable, or null before any proxy was created.
 */
package com.dralatec.traceback.ads;

import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dralatec.traceback.WebChromeClientWrapper;
import com.dralatec.traceback.WebViewClientWrapper;

import java.lang.ref.WeakReference;

public final class WebViewHolder {

    /**
     * Every access goes through get(), which returns null once the view has been collected.
     */
    private WeakReference<WebView> webViewRef;
    /**
     * Only weakly held here; once installed, the WebView's own reference to the proxy keeps it
     * reachable.
     */
    private WeakReference<WebViewClientWrapper> webViewClientRef;
    private WeakReference<WebChromeClientWrapper> webChromeClientRef;

    /**
     * Each flag reflects the most recent call and is reset to false on failure, even after an
     * earlier success.
     */
    private boolean webViewClientSet;
    private boolean chromeClientSet;

    public WebViewHolder(WebView webView) {
        webViewRef = new WeakReference<>(webView);
    }

    public WebView getWebView() {
        return webViewRef.get();
    }

    public WebViewClientWrapper getWebViewClientWrapper() {
        // The reference is assigned before installation, so if installing throws it still points
        // to the new proxy while the flag is false.
        if (webViewClientRef != null) {
            return webViewClientRef.get();
        }
        return null;
    }

    public void setWebViewClient(WebViewClient client) {
        WebView webView = webViewRef.get();
        if (webView != null) {
            try {
                // The current client is read before replacing it, so the proxy constructor
                // receives both the existing client and the new one.
                WebViewClient originalClient = Checks.getWebViewClient(webView);
                WebViewClientProxy proxy = new WebViewClientProxy(originalClient, client);
                webViewClientRef = new WeakReference<>(proxy);
                webView.setWebViewClient(proxy);
                webViewClientSet = true;
                return;
            } catch (Exception e) {
                ErrorLogger.logError(
                        decodeString("", 13, 23, 190, false).
                                intern(),
                        decodeString("", 21, 27, 194, false).
                                intern(),
                        e,
                        false);
            }
        }
        // Reached when the view was collected or any step above threw.
        webViewClientSet = false;
    }

    public void setWebChromeClient(WebChromeClient client) {
        WebView webView = webViewRef.get();
        if (webView != null) {
            try {
                // Same sequence as setWebViewClient, using the chrome client getter and a delegate
                // instead of a proxy.
                WebChromeClient original = Checks.getWebChromeClient(webView);
                ChromeClientDelegate delegate = new ChromeClientDelegate(original, client);
                webChromeClientRef = new WeakReference<>(delegate);
                webView.setWebChromeClient(delegate);
                chromeClientSet = true;
                return;
            } catch (Exception e) {
                ErrorLogger.logError(
                        decodeString("", 13, 23, 190, false).
                                intern(),
                        decodeString("", 17, 29, 194, true).
                                intern(),
                        e,
                        false);
            }
        }
        chromeClientSet = false;
    }

    public boolean isWebViewClientSet() {
        return webViewClientSet;
    }

    // Shifts each char by the offset, rotates the result left and optionally reverses it.
    private static String decodeString(String encoded, int rotation, int length, int offset, boolean reverse) {
        // A null or empty input returns an empty string before any array is built.
        if (encoded == null || encoded.isEmpty()) return "";
        char[] source = encoded == null ? null : encoded.toCharArray();
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            // The net shift is offset minus 97; with offset 194 a source char of 97 becomes 194.
            decoded[i] = (char) (source[i] + offset);
            decoded[i] -= 97;
        }
        // Moves the first rotation chars to the end; for length 5 and rotation 2, "abcde" becomes
        // "cdeab".
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, length - rotation);
        }
        // Reversal is applied after rotation, so "cdeab" would come out as "baedc".
        if (reverse) {
            char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
                reversed[i] = decoded[length - i - 1];
            }
            return new String(reversed);
        }
        return new String(decoded);
    }
}
