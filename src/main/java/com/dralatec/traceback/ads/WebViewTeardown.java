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
    private JsWebView owner = null;

    /**
     * Creates a new instance of this runnable
     */
    WebViewTeardown(JsWebView owner) {
        this.owner = owner;
    }

    /**
     * Executes this {@link Runnable}.
     */
    @Override
    public void safeRun() {
        if (owner.webView == null) return;
        // Remove the JavaScript interface
        owner.webView.removeJavascriptInterface(decode(1275715527, (byte) 88, (short) -102, -10, -651764919).intern());

        owner.webView.loadUrl(decode(1275715539, (byte) 54, (short) -9, -12, -651764938).intern());
        owner.webView.stopLoading();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            owner.webView.freeMemory();
        owner.webView.clearHistory();
        owner.webView.removeAllViews();
        owner.webView.destroyDrawingCache();
        owner.webView.destroy();

        // Clear the web view
        owner.webView = null;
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
