/*
 * Callbacks for when an ad's window view is attached to or detached from an activity, each with
 * the event JSON.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/**
 * Receives the attach and detach of ad window views.
 */
public interface IWindowViewAdListener {
    void onWindowAttached(JSONObject json, View view, Activity activity);

    void onWindowDetached(JSONObject json, View view, Activity activity);
}
