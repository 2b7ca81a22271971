/*
 * Callbacks for an ad shown as an Activity: displayed, clicked, closed and left the application.
 * Each one receives a JSON object, the ad's view and the activity.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/**
 * Receives the events of ad activities.
 */
public interface IActivityAdListener {
    void onAdDisplayed(JSONObject json, View view, Activity activity);

    void onAdClicked(JSONObject json, View view, Activity activity);

    void onAdClosed(JSONObject json, View view, Activity activity);

    void onAdLeftApplication(JSONObject json, View view, Activity activity);
}
