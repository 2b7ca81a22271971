/*
 * Singleton that tracks which views ViewScanner.getWindowViews reports and tells ViewListeners
 * when views appear or vanish. Its frame listener, run by FrameDispatcher each frame, diffs the
 * scan against visibleViews, appending and announcing new views and dropping and announcing
 * missing ones. Adding a listener registers that frame listener and replays the current visible
 * views to the newcomer on the main thread; removing the last listener unregisters it.
 */
package com.dralatec.traceback.ads;

import android.view.View;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

public final class ViewTracker {
    private static ViewTracker instance;

    private List<View> visibleViews = new ArrayList<View>();
    private List<ViewListener> listeners = new ArrayList<ViewListener>();
    private List<View> removedViews = new ArrayList<View>();

    private FrameListener frameListener = new FrameListener() {
        @Override
        public void onFrameChanged() {
            List<View> views = ViewScanner.getWindowViews();

            removedViews.clear();
            // removedViews starts as a copy of visibleViews and each scanned view is struck off,
            // so leftovers are views gone this frame. Example: visible [A, B], scan [B, C] adds C,
            // then removes A, leaving [B, C].
            removedViews.addAll(visibleViews);

            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);

                removedViews.remove(view);

                if (! visibleViews.contains(view)) {
                    visibleViews.add(view);
                    notifyViewAdded(view);
                }
            }

            for (int i = 0; i < removedViews.size(); i++) {
                View view = removedViews.get(i);

                visibleViews.remove(view);

                notifyViewRemoved(view);
            }

            // Cleared again so the scratch list holds no view references between frames.
            removedViews.clear();
        }
    };

    private ViewTracker() {
    }

    public static synchronized ViewTracker getInstance() {
        if (instance == null) {
            instance = new ViewTracker();
        }

        return instance;
    }

    public void addListener(final ViewListener listener) {
        synchronized (this) {
            listeners.add(listener);
        }

        // FrameDispatcher keeps listeners in a HashSet, so registering the same frameListener on
        // every addListener call leaves one entry.
        FrameDispatcher.getInstance().addListener(frameListener);

        MainThread.runOnMainThread(new SafeRunnable() {
            @Override
            public void safeRun() {
                for (View view : visibleViews) {
                    listener.onViewAdded(view);
                }
            }
        });
    }

    public void removeListener(ViewListener listener) {
        synchronized (this) {
            listeners.remove(listener);

            // The frame listener is unregistered only when the last ViewListener leaves; earlier
            // removals keep scanning.
            if (listeners.size() == 0) {
                FrameDispatcher.getInstance().removeListener(frameListener);
            }
        }
    }

    private synchronized void notifyViewAdded(View view) {
        // Iterating a copy lets a listener add or remove listeners from inside its callback on
        // this thread; the lock is reentrant, so the original list could change mid-loop.
        for (ViewListener listener : new ArrayList<ViewListener>(listeners)) {
            listener.onViewAdded(view);
        }
    }

    private synchronized void notifyViewRemoved(View view) {
        for (ViewListener listener : new ArrayList<ViewListener>(listeners)) {
            listener.onViewRemoved(view);
        }
    }
}
