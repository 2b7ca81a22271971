package com.dralatec.traceback.ads;

import android.view.View;
import android.webkit.WebView;

final class RootViewFinder extends WebViewTracker
{
    // Walks up the view hierarchy and returns the topmost View ancestor.
    @Override
    final Object createViewData(final WebView view) {
        View current;
        for (current = view; current.getParent() instanceof View; current = (View) current.getParent()) {}

        return current;
    }
}
