package com.dralatec.traceback;

import android.webkit.WebChromeClient;

/**
 * A web chrome client that wraps the app's own client.
 */
public interface WebChromeClientWrapper {
    WebChromeClient getWrappedWebChromeClient();
}
