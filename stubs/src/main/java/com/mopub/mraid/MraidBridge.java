/*
 * Plain stand-in for the MoPub SDK's MraidBridge: only the members the SDK calls or names.
 */
package com.mopub.mraid;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.AdReport;

/**
 * Bridge between an MRAID web view and its controller; it knows whether the user clicked the ad.
 */
public class MraidBridge {

    private final AdReport mAdReport;
    private MraidWebView mMraidWebView;
    private boolean mIsClicked;
    private boolean mHasLoaded;

    public MraidBridge(AdReport adReport) {
        mAdReport = adReport;
    }

    public void attachView(MraidWebView mraidWebView) {
        mMraidWebView = mraidWebView;
        mMraidWebView.setVisibilityChangedListener(new MraidWebView.OnVisibilityChangedListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (mMraidWebView != null) {
                    mMraidWebView.mIsVisible = isVisible;
                }
            }
        });
        mMraidWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                handlePageFinished();
            }
        });
        mMraidWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mIsClicked = true;
                }
                return false;
            }
        });
    }

    /**
     * Only marks the page loaded here; the MoPub SDK's bridge also tells its listener that the
     * page has finished.
     */
    private void handlePageFinished() {
        mHasLoaded = true;
    }

    boolean isClicked() {
        return mIsClicked;
    }

    /**
     * Web view of an MRAID ad.
     */
    public static class MraidWebView extends WebView {

        private OnVisibilityChangedListener mOnVisibilityChangedListener;
        boolean mIsVisible;

        public MraidWebView(Context context) {
            super(context);
        }

        void setVisibilityChangedListener(OnVisibilityChangedListener listener) {
            mOnVisibilityChangedListener = listener;
        }

        /**
         * Told when the web view's visibility changes.
         */
        public interface OnVisibilityChangedListener {
            void onVisibilityChanged(boolean isVisible);
        }
    }
}
