/*
 * Listens to ViewTracker for window root views being added and removed, and sends attach and
 * detach events for those whose class name equals the config's class name. On attach, an event
 * with the view's hex hash, the time and the session key is stored in a weak map keyed by the
 * view. Detach reuses that stored event, so both carry the same hash and timestamp. Listeners
 * always get copies. activityOf, which ViewAdHolder also uses, finds the activity behind a view's
 * context.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.dralatec.traceback.IWindowViewAdListener;
import com.dralatec.traceback.LocalEventConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the window views of one ad config's class: attached when {@link ViewTracker} sees the window appear,
 * detached when it disappears.
 */
final class WindowAdHolder implements ViewListener {
    private static final String TAG = WindowAdHolder.class.getSimpleName();
    private String sessionKey;
    private JSONObject config;
    private final List<IWindowViewAdListener> listeners = new ArrayList<>();
    /**
     * Weak keys: a view that is garbage-collected drops out without a detach event.
     */
    private final Map<View, JSONObject> attached = new WeakHashMap<>();

    WindowAdHolder(String sessionKey, JSONObject config) {
        update(sessionKey, config);
        // Nothing in this class removes it from ViewTracker again.
        ViewTracker.getInstance().addListener(this);
    }

    /**
     * Views attached under the old config stay recorded and will still detach.
     */
    final void update(String sessionKey, JSONObject config) {
        this.sessionKey = sessionKey;
        this.config = config;
    }

    final void refresh(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    final void addListener(IWindowViewAdListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; for example, a theme wrapper
     * around an activity gives that activity. It returns null for an application context or a
     * plain Context.
     */
    static Activity activityOf(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public void onViewAdded(View view) {
        String className = config.optString(AdConfigKeys.CLASS_NAME);
        // An empty class name, a different class, or a view already attached returns early, so a
        // repeated add sends no second attach event.
        if (className.length() == 0 || !view.getClass().getName().equals(className) || attached.containsKey(view)) {
            return;
        }
        JSONObject event = new JSONObject();
        try {
            event.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(view.hashCode()));
            event.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, Clock.getTimeMillis());
            event.put(JsonKeys.SESSION_KEY, sessionKey);
        } catch (JSONException ignored) {
        }
        attached.put(view, event);
        for (IWindowViewAdListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onWindowAttached(JsonUtils.copyJsonObject(event), view, activityOf(view));
            } catch (Exception e) {
                // A failing listener must not stop the others nor the watching.
                ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
            }
        }
    }

    @Override
    public void onViewRemoved(View view) {
        // Removing a view that was never attached finds no event and returns, so a detach only
        // ever follows an attach.
        JSONObject event = attached.remove(view);
        if (event == null) {
            return;
        }
        for (IWindowViewAdListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onWindowDetached(JsonUtils.copyJsonObject(event), view, activityOf(view));
            } catch (Exception e) {
                // A failing listener must not stop the others nor the watching.
                ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
            }
        }
    }
}
