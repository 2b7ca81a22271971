/*
 * Plain stand-in for the MoPub SDK's HtmlBannerWebView: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.mopub.common.AdReport;

/**
 * Web view of an HTML banner.
 */
public class HtmlBannerWebView extends BaseHtmlWebView {

    public HtmlBannerWebView(Context context, AdReport adReport) {
        super(context, adReport);
    }
}
