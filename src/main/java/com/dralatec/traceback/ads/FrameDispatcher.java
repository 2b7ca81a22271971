/*
 * Singleton that runs a per-frame loop on the main looper for registered FrameListeners. start
 * hooks ActivityLifecycleTracker so going to background clears scheduled, which stops the loop,
 * and returning to foreground restarts it. Listener changes are posted to the main handler, so
 * they apply between loop passes rather than during one. The instance lock guards scheduled,
 * listeners and frameCallback, which FrameLoop reads directly.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashSet;
import java.util.Set;

public final class FrameDispatcher {

    private static FrameDispatcher instance;

    private AppStateListener appStateListener;

    /* package */ Handler handler;
    /* package */ boolean scheduled;
    /* package */ Set<FrameListener> listeners = new HashSet<FrameListener>();

    /* package */ Choreographer.FrameCallback frameCallback;

    private FrameDispatcher() {
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized FrameDispatcher getInstance() {
        if (instance == null) {
            instance = new FrameDispatcher();
        }

        return instance;
    }

    /**
     * Repeat calls do nothing once appStateListener is set; with no listeners yet scheduleFrame is
     * a no-op and the first addListener starts the loop instead.
     */
    public synchronized void start() {
        if (appStateListener == null) {
            appStateListener = new AppStateListener() {
                @Override
                public void onAppSentToBackground(Activity activity) {
                    pause();
                }

                @Override
                public void onAppReturnedToForeground(Activity activity) {
                    scheduleFrame();
                }
            };

            ActivityLifecycleTracker.getInstance().addListener(appStateListener);

            scheduleFrame();
        }
    }

    public void addListener(final FrameListener listener) {
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (FrameDispatcher.this) {
                    listeners.add(listener);
                    scheduleFrame();
                }
            }
        });
    }

    /**
     * Removal does not clear scheduled, so an already running loop continues with an empty set
     * until pause.
     */
    public void removeListener(final FrameListener listener) {
        handler.post(new SafeRunnable() {
            @Override
            public void safeRun() {
                synchronized (FrameDispatcher.this) {
                    listeners.remove(listener);
                }
            }
        });
    }

    private synchronized void scheduleFrame() {
        // Both checks keep at most one FrameLoop alive: a second post while scheduled would double
        // the per-frame calls.
        if (! scheduled && ! listeners.isEmpty()) {
            scheduled = true;
            handler.post(new FrameLoop(this));
        }
    }

    private synchronized void pause() {
        // Only the flag changes; the running FrameLoop notices on its next pass, drops the cached
        // callback and stops re-arming.
        scheduled = false;
    }
}
