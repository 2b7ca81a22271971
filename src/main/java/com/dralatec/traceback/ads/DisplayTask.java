/*
 * Carries a web ad's sender, web views and display event to a later run. The run first loads the
 * views through the displayer and then reports the display using the first view. The list must not
 * be empty, because views.get(0) throws on an empty list.
 */
package com.dralatec.traceback.ads;

import android.webkit.WebView;

import com.dralatec.traceback.SafeRunnable;

import org.json.JSONObject;

import java.util.List;

/**
 * Attaches a web ad's web views and reports it displayed, on the main thread.
 */
final class DisplayTask<T> extends SafeRunnable {
    private final WebAdDisplayer<T> displayer;
    private final T sender;
    private final List<WebView> views;
    private final JSONObject event;

    DisplayTask(WebAdDisplayer<T> displayer, T sender, List<WebView> views, JSONObject event) {
        this.displayer = displayer;
        this.sender = sender;
        this.views = views;
        this.event = event;
    }

    @Override
    public final void safeRun() {
        displayer.loadWebViews(sender, views);
        displayer.notifyDisplayed(event, views.get(0), sender);
    }
}
