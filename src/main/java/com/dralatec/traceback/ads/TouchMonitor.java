/*
 * Keeps one process-wide monitor that lays a transparent TouchOverlay over view groups and records
 * the last touch position. attachTouchListener subscribes to ViewTracker. For each added ViewGroup
 * it picks a root group and calls attachOverlay, which adds the overlay and a layout listener that
 * re-attaches it after layout changes. Each overlay reports touches back through setLastTouch and
 * notifyObservers. Overlays, the last touch and the observer set are guarded by the monitor's own
 * lock.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralatec.traceback.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class TouchMonitor {

    /*
            Singleton pattern
     */
    private static TouchMonitor instance = null;
    /**
     * Null until attachTouchListener runs; being non-null is what stops a second subscription to
     * ViewTracker.
     */
    private ViewListener touchListener;
    private Set<AsyncStore.Callback> observers = new HashSet<AsyncStore.Callback>();
    /**
     * Weak keys let overlays removed from the view tree be garbage collected without this map
     * keeping them alive; the values are just placeholder objects.
     */
    Map<RelativeLayout, Object> overlays = new WeakHashMap<RelativeLayout, Object>();
    /**
     * All fields set to -1 mark that no touch has been seen yet.
     */
    private Checkpoint lastTouch = new Checkpoint(-1, -1, -1L, -1L); /* No touch yet */
    private boolean logEnabled;


    private TouchMonitor() {
    }

    
    public static synchronized TouchMonitor getInstance() {
        if (instance == null) {
            instance = new TouchMonitor();
        }
        return instance;
    }
    

    /**
     * Safe to call repeatedly: only the first call creates and registers the listener.
     */
    public final synchronized void attachTouchListener() {
        if (this.touchListener == null) {
            final TouchMonitor touchMonitor = this;
            this.touchListener = new ViewListener() {
                @Override
                public final void onViewAdded(final View view) {
                    if (view instanceof ViewGroup) {
                        ViewGroup subject = (ViewGroup) view;
                        if (subject.getContext() instanceof Activity) {
                            Activity activity = (Activity) subject.getContext();
                            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                            // Only groups whose context is an Activity are redirected toward that
                            // activity's content view; other groups get the overlay directly.
                            subject = findRootGroup(subject, content);
                        }
                        attachOverlay(touchMonitor, subject, createLayoutListener(touchMonitor, subject));
                    }
                }

                @Override
                public final void onViewRemoved(View view) {
                }
            };
            ViewTracker.getInstance().addListener(this.touchListener);
        }
    }


    public final synchronized Checkpoint getLastTouch() {
        return lastTouch;
    }

    
    final synchronized void setLastTouch(Checkpoint click) {
        lastTouch = click;
    }

    
    /**
     * Not synchronized, unlike the other accessors; notifyObservers reads this flag under the
     * monitor lock.
     */
    public final void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    
    private static char separator = (char) 6;
    private static char[] lookup = {};

    // Decodes an obfuscated string
    private static String decodeString(int length, String z, byte offset) {
        if (z == null || z.isEmpty()) return "";
        char[] bytes = (z != null) ? z.toCharArray() : null;
        char[] table = lookup;
        char key = separator;
        char[] output = new char[length];
        int pos = 0;
        if (length % 2 != 0) {
            length--;
            output[length] = (char) (bytes[length] - offset);
        }
        if (length > 1) {
            while (pos < length) {
                if (bytes[pos] == bytes[pos + 1]) {
                    output[pos] = (char) (bytes[pos] - offset);
                    pos++;
                    output[pos] = (char) (bytes[pos] - offset);
                } else {
                    char second = bytes[pos];
                    char third = bytes[pos + 1];
                    int firstQuotient = IntMath.divide(second, key);
                    int firstRemainder = IntMath.remainder(second, key);
                    int secondQuotient = IntMath.divide(third, key);
                    int secondRemainder = IntMath.remainder(third, key);
                    if (firstRemainder == secondRemainder) {
                        firstQuotient = IntMath.wrapIndex(firstQuotient, key);
                        secondQuotient = IntMath.wrapIndex(secondQuotient, key);
                        firstQuotient = IntMath.multiplyAdd(firstQuotient, firstRemainder, key);
                        secondQuotient = IntMath.multiplyAdd(secondQuotient, secondRemainder, key);
                        output[pos] = table[firstQuotient];
                        pos++;
                        output[pos] = table[secondQuotient];
                    } else {
                        if (firstQuotient == secondQuotient) {
                            firstRemainder = IntMath.wrapIndex(firstRemainder, key);
                            secondRemainder = IntMath.wrapIndex(secondRemainder, key);
                            firstRemainder = IntMath.multiplyAdd(firstQuotient, firstRemainder, key);
                            secondRemainder = IntMath.multiplyAdd(secondQuotient, secondRemainder, key);
                            output[pos] = table[firstRemainder];
                            pos++;
                            output[pos] = table[secondRemainder];
                        } else {
                            firstQuotient = IntMath.multiplyAdd(firstQuotient, secondRemainder, key);
                            secondQuotient = IntMath.multiplyAdd(secondQuotient, firstRemainder, key);
                            output[pos] = table[firstQuotient];
                            pos++;
                            output[pos] = table[secondQuotient];
                        }
                    }
                }
                pos++;
            }
        }
        return new String(output);
    }

    
    final synchronized void notifyObservers(Checkpoint position) {
        // The debug line carries the touch's x and y between decoded fragments.
        if (logEnabled) {
            LogUtils.LogDebug(TouchMonitor.decodeString(33, "", (byte) 95).intern(), TouchMonitor.decodeString(19, "", (byte) 94).intern() + position.getX() + TouchMonitor.decodeString(2, "", (byte) 14).intern() + position.getY() + TouchMonitor.decodeString(1, "", (byte) 82).intern());
        }
        Iterator<AsyncStore.Callback> iterator = observers.iterator();
        while (iterator.hasNext()) {
            iterator.next();
        }
    }

    
    /**
     * Returns true only for a non-empty group whose children are all TextViews, for example a
     * group holding two TextViews. An empty group or any other child gives false. An exception is
     * logged and also gives false, so the caller goes on to attach an overlay.
     */
    static boolean hasOnlyTextChildren(ViewGroup subject) {
        try {
        if (subject.getChildCount() == 0) {
            return false;
        } else {
            for (int i = 0; i < subject.getChildCount(); i++) {
                if (!(subject.getChildAt(i) instanceof TextView)) {
                    return false;
                }
            }
        }
        return true;
        } catch (Throwable e) {
            LogUtils.LogError(TouchMonitor.decodeString(33, "", (byte) 95).intern(), TouchMonitor.decodeString(51, "", (byte) 85).intern());
            return false;
        }
    }

    
    /**
     * Example: with X containing A and A containing content, the walk goes from content to A,
     * whose parent is X, so A is returned. If content is not inside currentGroup, the walk stops
     * at the first ancestor whose parent is not a ViewGroup. A null content returns currentGroup
     * unchanged.
     */
    static ViewGroup findRootGroup(ViewGroup currentGroup, ViewGroup content) {
        if (content == null) {
            return currentGroup;
        } else {
            // Walk up from the main content view of the current activity.
            // If it lies inside the group being attached, use the child of
            // that group holding it as root; otherwise use the topmost group.
            ViewGroup group = content;
            while (group != null) {
                ViewParent parent;
                if (!((parent = group.getParent()) != currentGroup)) {
                    return group;
                } else if (parent instanceof ViewGroup) {
                    group = (ViewGroup) parent;
                } else {
                    return group;
                }
            }
            return group;
        }
    }

    
    static View.OnLayoutChangeListener createLayoutListener(TouchMonitor touchMonitor, final ViewGroup container) {
        return new LayoutChangeListener(touchMonitor, container);
    }

    
    /**
     * The fixed overlay id marks a container that already has an overlay, so repeated calls from
     * layout changes do not stack overlays. Null containers and text-only groups are skipped.
     */
    static void attachOverlay(final TouchMonitor touchMonitor, final ViewGroup container, final View.OnLayoutChangeListener listener) {
        if (container == null || container.findViewById(160766228) != null || hasOnlyTextChildren(container)) {
            return;
        }
        final RelativeLayout overlay = new TouchOverlay(touchMonitor, container.getContext());
        synchronized (touchMonitor) {
            // Registered before it is added to the view, under the same lock the other
            // synchronized methods use.
            touchMonitor.overlays.put(overlay, new Object());
        }
        overlay.setId(160766228);
        final Runnable attach = new OverlayAttacher(touchMonitor, container, overlay, listener);
        try {
            // Runs on the caller's thread first; if the attach throws, it is retried on the main
            // looper, wrapped in GuardedRunnable.
            attach.run();
        } catch (Exception e) {
            (new Handler(Looper.getMainLooper())).post(new GuardedRunnable(touchMonitor, attach));
        }
    }
    
}
