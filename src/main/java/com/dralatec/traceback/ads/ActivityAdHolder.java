/*
 * An AppStateListener that registers itself with ActivityLifecycleTracker in its constructor and
 * from then on sees every activity's lifecycle, acting only on activities of the configured class.
 * The event JSON is built once when the ad is displayed and kept per activity; the click,
 * left-application and close callbacks send copies of that same JSON, so all of them share its
 * hash, timestamp and session key. Per-activity state sits in weak maps, so an activity that is
 * never closed here does not stay in memory.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.view.View;

import com.dralatec.traceback.IActivityAdListener;
import com.dralatec.traceback.LocalEventConsts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Watches the activities of one ad config's class: display when resumed, click when a touch in it is followed by
 * leaving it (another activity or the app to background), close when it finishes.
 */
final class ActivityAdHolder extends AppStateListener {
    private static final String TAG = ActivityAdHolder.class.getSimpleName();
    private String sessionKey;
    private JSONObject config;
    private AdFilter adFilter;
    private final List<IActivityAdListener> listeners = new ArrayList<>();
    /**
     * Holds one entry for each activity currently shown as an ad; the entry is added on display
     * and removed on close.
     */
    private final Map<Activity, JSONObject> shown = new WeakHashMap<>();
    /**
     * The display time of each activity. Setting it to Long.MAX_VALUE after a click is reported
     * stops later touches from counting, so at most one click is reported per display.
     */
    private final Map<Activity, Long> shownTimes = new WeakHashMap<>();

    ActivityAdHolder(String sessionKey, JSONObject config) {
        // update runs before registration, so config is set before any lifecycle callback can
        // arrive.
        update(sessionKey, config);
        ActivityLifecycleTracker.getInstance().addListener(this);
    }

    final void update(String sessionKey, JSONObject config) {
        this.sessionKey = sessionKey;
        this.config = config;
    }

    /**
     * Only future displays take the new key, because events already shown keep the JSON built
     * earlier.
     */
    final void refresh(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    final void addListener(IActivityAdListener listener) {
        // Null and duplicate listeners are ignored; the loops below iterate over a copy, so a
        // listener added during a callback does not disturb the loop.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    final void setAdFilter(AdFilter adFilter) {
        this.adFilter = adFilter;
    }

    private boolean matches(Activity activity) {
        // optString gives "" when the key is missing, and then nothing matches; the match is
        // exact, so subclasses of the configured class are not matched.
        String className = config.optString(AdConfigKeys.CLASS_NAME);
        return className.length() > 0 && activity.getClass().getName().equals(className);
    }

    private JSONObject buildEvent(Activity activity) {
        JSONObject event = new JSONObject();
        try {
            // Hex of the activity's hash code, for example 255 gives "ff", so all events from one
            // activity carry the same value.
            event.put(LocalEventConsts.EVENT_KEY_AD_HASH, Integer.toHexString(activity.hashCode()));
            event.put(LocalEventConsts.EVENT_KEY_TIMESTAMP, Clock.getTimeMillis());
            event.put(JsonKeys.SESSION_KEY, sessionKey);
        } catch (JSONException ignored) {
        }
        return event;
    }

    private static View rootOf(Activity activity) {
        // A null window means listeners receive a null view.
        return activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
    }

    // A touch seen by the touch overlay after the ad was displayed.
    private boolean touchedSinceShown(Activity activity) {
        Long shownTime = shownTimes.get(activity);
        // For example, shown at 1000, a touch that starts at 1200 counts and one at 900 does not;
        // after a click, MAX_VALUE makes every later touch fail the check.
        return shownTime != null && TouchMonitor.getInstance().getLastTouch().getStartTime() >= shownTime;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // A resume after coming back to an already shown activity does not report a second
        // display.
        if (shown.containsKey(activity) || !matches(activity)) {
            return;
        }
        JSONObject event = buildEvent(activity);
        // On rejection nothing is recorded, so the next resume of the same activity asks the
        // filter again.
        if (adFilter != null && !adFilter.take(config, event)) {
            return;
        }
        shown.put(activity, event);
        shownTimes.put(activity, Clock.getTimeMillis());
        for (IActivityAdListener listener : new ArrayList<>(listeners)) {
            try {
                // Each listener gets its own copy, so changes one listener makes never reach the
                // others or later callbacks.
                listener.onAdDisplayed(JsonUtils.copyJsonObject(event), rootOf(activity), activity);
            } catch (Exception e) {
                // A failing listener must not stop the others nor the watching.
                ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        JSONObject event = shown.get(activity);
        if (event == null) {
            return;
        }
        // A finishing activity is reported as closed, not clicked, even after a touch.
        if (activity.isFinishing()) {
            close(activity);
        } else if (touchedSinceShown(activity)) {
            // Whichever of this callback and onAppSentToBackground first sees the touch reports
            // it; setting MAX_VALUE here keeps the other from reporting it again.
            shownTimes.put(activity, Long.MAX_VALUE);
            for (IActivityAdListener listener : new ArrayList<>(listeners)) {
                try {
                    listener.onAdClicked(JsonUtils.copyJsonObject(event), rootOf(activity), activity);
                } catch (Exception e) {
                    // A failing listener must not stop the others nor the watching.
                    ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
                }
            }
        }
    }

    @Override
    public void onAppSentToBackground(Activity activity) {
        JSONObject event = shown.get(activity);
        // Reported as leaving the application only when the backgrounded activity is one shown
        // here and it was touched after display.
        if (event != null && touchedSinceShown(activity)) {
            shownTimes.put(activity, Long.MAX_VALUE);
            for (IActivityAdListener listener : new ArrayList<>(listeners)) {
                try {
                    listener.onAdLeftApplication(JsonUtils.copyJsonObject(event), rootOf(activity), activity);
                } catch (Exception e) {
                    // A failing listener must not stop the others nor the watching.
                    ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
                }
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // After a finishing pause has already closed the activity, close finds no entry here, so
        // no second close is reported.
        close(activity);
    }

    private void close(Activity activity) {
        // Both maps are cleared before the null check, so an activity that was never shown leaves
        // no state behind.
        JSONObject event = shown.remove(activity);
        shownTimes.remove(activity);
        if (event == null) {
            return;
        }
        for (IActivityAdListener listener : new ArrayList<>(listeners)) {
            try {
                listener.onAdClosed(JsonUtils.copyJsonObject(event), rootOf(activity), activity);
            } catch (Exception e) {
                // A failing listener must not stop the others nor the watching.
                ErrorLogger.logError(TAG, e.getClass().getName(), e, false);
            }
        }
    }
}
