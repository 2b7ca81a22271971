/*
 * Callback contract combining app-level foreground and background transitions with the
 * per-activity lifecycle callbacks, each receiving the activity involved.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.os.Bundle;

/**
 * Receives the app's foreground/background changes and its activities' lifecycle from {@link ActivityLifecycleTracker}.
 */
public interface AppStateCallbacks {
    /**
     * Receives the activity involved in the change.
     */
    void onAppSentToBackground(Activity activity);

    void onAppReturnedToForeground(Activity activity);

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);
}
