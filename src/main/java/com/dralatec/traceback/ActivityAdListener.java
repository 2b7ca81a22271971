/*
 * Implements each ad callback with an empty body, so a subclass overrides only the events it cares
 * about while the others do nothing.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/**
 * An {@link IActivityAdListener} that does nothing; override the callbacks wanted.
 */
public class ActivityAdListener implements IActivityAdListener {
    @Override
    public void onAdDisplayed(JSONObject json, View view, Activity activity) {
    }

    @Override
    public void onAdClicked(JSONObject json, View view, Activity activity) {
    }

    @Override
    public void onAdClosed(JSONObject json, View view, Activity activity) {
    }

    @Override
    public void onAdLeftApplication(JSONObject json, View view, Activity activity) {
    }
}
