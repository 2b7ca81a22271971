/*
 * Returns what ViewFinder.getActivity gives as each WebView's data.
 */
package com.dralatec.traceback.ads;

import android.webkit.WebView;

final class WebViewSession extends WebViewTracker {
	@Override
	final Object createViewData(WebView view) {
		return ViewFinder.getActivity(view);
	}
}
