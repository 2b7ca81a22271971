/*
 * Adapter for IWindowViewAdListener: both callbacks are empty, so a subclass overrides only the
 * one it needs.
 */
package com.dralatec.traceback;

import android.app.Activity;
import android.view.View;

import org.json.JSONObject;

/**
 * An {@link IWindowViewAdListener} that does nothing; override the callbacks wanted.
 */
public class WindowViewAdListener implements IWindowViewAdListener {
    @Override
    public void onWindowAttached(JSONObject json, View view, Activity activity) {
    }

    @Override
    public void onWindowDetached(JSONObject json, View view, Activity activity) {
    }
}
