/*
 * Uses reflection to read private framework fields: the window manager's root views, a view's
 * click or touch listener from its listener info, and AbsListView's scroll listener field. Every
 * failure is caught and turned into an empty list or null, so callers must expect missing results
 * instead of exceptions.
 */
package com.dralatec.traceback.ads;

import android.view.View;
import android.widget.AbsListView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads what the framework keeps to itself: the window views of the process and the listeners set on a view.
 */
final class ViewScanner {
    private ViewScanner() {
    }

    /** The root views of every window of the app, as the window manager holds them. */
    static List<View> getWindowViews() {
        List<View> views = new ArrayList<View>();
        try {
            // The class is reached by name and its instance through its static getInstance method.
            Class<?> globalClass = Class.forName("android.view.WindowManagerGlobal");
            Method getInstance = globalClass.getMethod("getInstance");
            Object global = getInstance.invoke(null);
            Field viewsField = globalClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            Object value = viewsField.get(global);
            // Both shapes of the field are handled, a List or an array of views; any other value
            // gives an empty list.
            if (value instanceof List) {
                // The list is copied while holding the lock on the global object, and the caller
                // walks the copy.
                synchronized (global) {
                    for (Object view : (List<?>) value) {
                        if (view instanceof View) {
                            views.add((View) view);
                        }
                    }
                }
            } else if (value instanceof View[]) {
                for (View view : (View[]) value) {
                    views.add(view);
                }
            }
        } catch (Throwable t) {
            // The window manager's internals are not readable on this platform.
        }
        // Empty when the fields cannot be read.
        return views;
    }

    static View.OnClickListener getClickListener(View view) {
        // Null when the view has no listener info or the field cannot be read.
        return (View.OnClickListener) getListener(view, "mOnClickListener");
    }

    static View.OnTouchListener getTouchListener(View view) {
        return (View.OnTouchListener) getListener(view, "mOnTouchListener");
    }

    /**
     * Returns the field made accessible, not a value, so callers can read it on any AbsListView;
     * null when it cannot be found.
     */
    static Field getScrollListenerField() {
        try {
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Object getListener(View view, String name) {
        try {
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            // A view that has never had a listener set can have no listener info object.
            if (info == null) {
                return null;
            }
            // The field is looked up on the runtime class of the listener info object.
            Field listenerField = info.getClass().getDeclaredField(name);
            listenerField.setAccessible(true);
            return listenerField.get(info);
        } catch (Throwable t) {
            return null;
        }
    }
}
