/*
 * Generic callbacks for a tracked ad. K is the view type and T is the sender, and every callback
 * also receives a JSON object. Clicks arrive either through onAdClickedFromJs or through
 * onAdClicked, each with an extra object.
 */
package com.dralatec.traceback;

import org.json.JSONObject;

/**
 * Receives the events of a tracked ad view (K) shown by a sender (T).
 */
public interface IAdListener<K, T> {
    void onAdDisplayed(JSONObject json, K view, T sender);

    void onAdDisplayedExtra(JSONObject json, K view, T sender);

    void onAdClickedFromJs(JSONObject json, K view, Object extra, T sender);

    void onAdClicked(JSONObject json, K view, Object extra, T sender);

    void onAdClosed(JSONObject json, K view, T sender);

    void onViewAttached(JSONObject json, K view, T sender);

    void onWebChromeClientEvent(JSONObject json, K view, Object extra, T sender);

    void onCustomEvent(JSONObject json, K view, T sender);
}
