package com.dralatec.traceback.ads;

import android.os.Build;
import android.webkit.WebView;

import com.dralatec.traceback.SafeRunnable;

/**
 * Performs the necessary clean-up, such as removing the JavaScript interface, stopping the
 * current page, and releasing the {@link WebView}.
 */
final class WebViewTeardown extends SafeRunnable {
    private static short[] encodedShorts;
    private static byte[] encodedBytes = {};
    private static int charBase = 651765035;
    private static int lengthBase = 23;
    private static int indexBase = -1275715527;

    /** A reference to the 'this' pointer of the object this runnable will operate on. */
    private JsWebView jsWebView = null;

    /**
     * Creates a new instance of this runnable
     */
    WebViewTeardown(JsWebView jsWebView) {
        this.jsWebView = jsWebView;
    }

    /**
     * Executes this {@link Runnable}.
     */
    @Override
    public void safeRun() {
        if (jsWebView.webView == null) return;
        // Remove the JavaScript interface
        jsWebView.webView.removeJavascriptInterface(decode(1275715527, (byte) 88, (short) -102, -10, -651764919).intern());

        jsWebView.webView.loadUrl(decode(1275715539, (byte) 54, (short) -9, -12, -651764938).intern());
        jsWebView.webView.stopLoading();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            jsWebView.webView.freeMemory();
        jsWebView.webView.clearHistory();
        jsWebView.webView.removeAllViews();
        jsWebView.webView.destroyDrawingCache();
        jsWebView.webView.destroy();

        // Clear the web view
        jsWebView.webView = null;
    }

    // Decodes an obfuscated string from the encoded tables.
    private static String decode(int index, byte mask, short offset, int lengthDelta, int first) {
        if (encodedBytes.length == 0) return "";
        StringBuilder builder = new StringBuilder();
        int length = lengthBase + lengthDelta;
        boolean lengthStored = length == -1;
        if (lengthStored) {
            if (encodedBytes != null)
                length = (byte) (encodedBytes[indexBase + index] + lengthBase);
            else
                length = (short) (encodedShorts[indexBase + index] + lengthBase);
        }
        if (length > 0) {
            int position = indexBase + (index + length - 2) + (lengthStored ? 1 : 0);
            char c = (char) (charBase + first);
            builder.append(c);
            for (int n = 1; n < length; n++) {
                if (encodedBytes != null)
                    c += (byte) (encodedBytes[position] + offset) ^ mask;
                else
                    c += (short) (encodedShorts[position] + offset) ^ mask;
                position--;
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
