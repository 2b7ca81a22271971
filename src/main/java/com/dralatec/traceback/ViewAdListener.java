/*
 * Adapter for IViewAdListener. The Object-typed displayed, clicked and closed callbacks cast their
 * view and activity and forward them to typed overloads for subclasses to override; every other
 * callback does nothing.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/**
 * An {@link IViewAdListener} that does nothing; override the callbacks wanted.
 */
public class ViewAdListener implements IViewAdListener {
    @Override
    public void onAdDisplayed(JSONObject json, Object view, Object activity) {
        // Throws ClassCastException if the sender passes something other than a View or an
        // Activity; null passes through the cast unchanged.
        onAdDisplayed(json, (View) view, (Activity) activity);
    }

    public void onAdDisplayed(JSONObject json, View view, Activity activity) {
    }

    @Override
    public void onAdDisplayedExtra(JSONObject json, Object view, Object activity) {
    }

    @Override
    public void onAdClickedFromJs(JSONObject json, Object view, Object extra, Object activity) {
    }

    @Override
    public void onAdClicked(JSONObject json, Object view, Object extra, Object activity) {
        // extra is forwarded without a cast, since its type varies.
        onAdClicked(json, (View) view, extra, (Activity) activity);
    }

    public void onAdClicked(JSONObject json, View view, Object extra, Activity activity) {
    }

    @Override
    public void onAdClosed(JSONObject json, Object view, Object activity) {
        onAdClosed(json, (View) view, (Activity) activity);
    }

    public void onAdClosed(JSONObject json, View view, Activity activity) {
    }

    @Override
    public void onViewAttached(JSONObject json, Object view, Object activity) {
    }

    @Override
    public void onWebChromeClientEvent(JSONObject json, Object view, Object extra, Object activity) {
    }

    @Override
    public void onCustomEvent(JSONObject json, Object view, Object activity) {
    }
}
