/*
 * On every frame callback, searches the roots of all app windows for views whose class name equals
 * the config's class name and that pass the optional filter, then compares them with the views
 * already known. A known view that is no longer found or shown gets a close event. A newly shown
 * view gets a display event carrying a hex hash, the time and the session key; the event is kept
 * in a weak map and copied for every later callback. A touch that began since the last frame and
 * lands inside a known view gives a click. The constructor registers with FrameDispatcher, so only
 * destroy() stops the callbacks.
 */
package com.dralatec.traceback.ads;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.IViewAdListener;
import com.dralatec.traceback.LocalEventConsts;
import com.dralatec.traceback.ViewFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches, on every frame, the views of one ad config's class in the app's windows: display when such a view is
 * shown, click when a touch lands inside its bounds on screen, close when it is no longer shown.
 */
final class ViewAdHolder implements FrameListener {
    private static final String TAG = ViewAdHolder.class.getSimpleName();
    private String sessionKey;
    private JSONObject config;
    private ViewFilter filter;
    private final List<IViewAdListener> listeners = new ArrayList<>();
    /**
     * Weak keys: a view that is garbage-collected drops out of this map without a close event.
     */
    private final Map<View, JSONObject> shown = new WeakHashMap<>();
    /**
     * Start time of the last touch already considered, so a single touch yields at most one click
     * round.
     */
    private long lastHandledTouch = -1L;
    private final Rect bounds = new Rect();
    /**
     * Scratch buffers for isInside, overwritten on every call to avoid allocating per frame.
     */
    private final int[] location = new int[2];

    ViewAdHolder(String sessionKey, JSONObject config, ViewFilter filter) {
        update(sessionKey, config, filter);
        // Starting from the current touch means a touch made before this holder existed never
        // counts as a click.
        lastHandledTouch = TouchMonitor.getInstance().getLastTouch().getStartTime();
        FrameDispatcher.getInstance().addListener(this);
    }

    /**
     * Replaces the config and filter without clearing the known views, so the next frame closes
     * any view that no longer matches.
     */
    final void update(String sessionKey, JSONObject config, ViewFilter filter) {
        this.sessionKey = sessionKey;
        this.config = config;
        this.filter = filter;
    }

    final void refresh(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    final void addListener(IViewAdListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Clears the known views without sending close events for them.
     */
    final void destroy() {
        FrameDispatcher.getInstance().removeListener(this);
        listeners.clear();
        shown.clear();
    }

    /**
     * Depth-first search. Once a view's class matches, its children are not searched, whether or
     * not the filter keeps it, so a matching view nested inside another match is never found.
     */
    private void collect(View view, String className, List<View> found) {
        if (view.getClass().getName().equals(className)) {
            if (filter == null || filter.shouldKeep(view)) {
                found.add(view);
            }
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), className, found);
            }
        }
    }

    // Whether the touch's raw screen point lies inside the view's bounds on screen.
    final boolean isInside(Checkpoint touch, View view) {
        view.getLocationOnScreen(location);
        bounds.set(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
        // Example: a view at screen (100,200) that is 50 by 30 gives the rect 100,200 to 150,230,
        // so a touch at (120,210) is inside. Rect.contains excludes the right and bottom edges.
        return bounds.contains(touch.getX(), touch.getY());
    }

    @Override
    public void onFrameChanged() {
        // optString gives an empty string for a missing key; then nothing is searched, and every
        // known view is closed this frame.
        String className = config.optString(AdConfigKeys.CLASS_NAME);
        List<View> found = new ArrayList<>();
        if (className.length() > 0) {
            for (View root : ViewScanner.getWindowViews()) {
                collect(root, className, found);
            }
        }
        // Iterates over a copy because entries are removed inside the loop.
        for (View view : new ArrayList<>(shown.keySet())) {
            if (!found.contains(view) || !view.isShown()) {
                JSONObject event = shown.remove(view);
                for (IViewAdListener listener : new ArrayList<>(listeners)) {
                    try {
                        // Each listener gets its own copy of the event, so changes it makes reach
                        // neither the other listeners nor the stored event. activityOf may give
                        // null.
                        listener.onAdClosed(JsonUtils.copyJsonObject(event), view, WindowAdHolder.activityOf(view));
                    } catch (Exception e) {
                        // A failing listener must not stop the others nor the watching.
                        ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
                    }
                }
            }
        }
        Checkpoint touch = TouchMonitor.getInstance().getLastTouch();
        boolean newTouch = touch.getStartTime() != lastHandledTouch;
        // Updated even when no view is hit, so a touch is used up in the frame that first sees it.
        lastHandledTouch = touch.getStartTime();
        for (View view : found) {
            // A found view that is hidden is skipped and not recorded, so it gets no display event
            // until it is shown.
            if (!view.isShown()) {
                continue;
            }
            JSONObject event = shown.get(view);
            // A view's first shown frame only sends a display event; a touch in that same frame is
            // not counted as a click.
            if (event == null) {
                event = new JSONObject();
                try {
                    // The hex identity hash lets the display, click and close events of one view
                    // be matched up.
                    event.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(view.hashCode()));
                    event.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, Clock.getTimeMillis());
                    event.put(JsonKeys.SESSION_KEY, sessionKey);
                } catch (JSONException ignored) {
                }
                shown.put(view, event);
                for (IViewAdListener listener : new ArrayList<>(listeners)) {
                    try {
                        listener.onAdDisplayed(JsonUtils.copyJsonObject(event), view, WindowAdHolder.activityOf(view));
                    } catch (Exception e) {
                        // A failing listener must not stop the others nor the watching.
                        ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
                    }
                }
            } else if (newTouch && isInside(touch, view)) {
                for (IViewAdListener listener : new ArrayList<>(listeners)) {
                    try {
                        // The third argument is always null for clicks sent from here.
                        listener.onAdClicked(JsonUtils.copyJsonObject(event), view, null, WindowAdHolder.activityOf(view));
                    } catch (Exception e) {
                        // A failing listener must not stop the others nor the watching.
                        ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
                    }
                }
            }
        }
    }
}
