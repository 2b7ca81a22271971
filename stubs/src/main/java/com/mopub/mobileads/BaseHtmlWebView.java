/*
 * Plain stand-in for the MoPub SDK's BaseHtmlWebView: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.mopub.common.AdReport;

/**
 * Web view that shows an HTML ad; a touch that ends on it counts as the user's click.
 */
public class BaseHtmlWebView extends WebView {

    private final ViewGestureDetector mViewGestureDetector;
    private boolean mClicked;

    public BaseHtmlWebView(Context context, AdReport adReport) {
        super(context);
        mViewGestureDetector = new ViewGestureDetector(adReport);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that lifts counts as a click here; the MoPub SDK decides clicks through its
        // gesture detector.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mClicked = true;
        }
        return super.onTouchEvent(event);
    }

    public boolean wasClicked() {
        return mClicked;
    }
}
