/*
 * Process-wide singleton that wraps LocalBroadcastManager for the SDK's in-app broadcasts and
 * keeps a list of the receivers it registered. Every send and register call runs init() first, and
 * init() gets the manager lazily, so callers need no set-up order. unregister() walks the kept
 * list to release all the receivers at once, then empties the list.
 */
package com.dralatec.traceback.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * In-app broadcasts of the SDK over {@link LocalBroadcastManager}; remembers its receivers so that
 * {@link #unregister()} releases them all at shutdown.
 */
public final class LocalBroadcaster {
    /**
     * Created by the first getInstance call; later calls return this same object whatever context
     * they pass.
     */
    private static LocalBroadcaster instance;
    private final Context context;
    private LocalBroadcastManager manager;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    private LocalBroadcaster(Context context) {
        // Prefers the application context so the singleton does not keep an activity alive, and
        // falls back to the given context when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            instance = new LocalBroadcaster(context);
        }
        return instance;
    }

    /** Makes the broadcasts ready. */
    public synchronized void init() {
        if (manager == null) {
            manager = LocalBroadcastManager.getInstance(context);
        }
    }

    public void sendBroadcast(Intent intent) {
        init();
        // init() just above guarantees the manager is set here.
        manager.sendBroadcast(intent);
    }

    public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        init();
        manager.registerReceiver(receiver, filter);
        // A receiver registered twice appears twice in the list, and each unregisterReceiver call
        // removes one entry.
        receivers.add(receiver);
    }

    public synchronized void unregisterReceiver(BroadcastReceiver receiver) {
        // A null receiver returns before the manager is created or touched.
        if (receiver == null) {
            return;
        }
        init();
        manager.unregisterReceiver(receiver);
        receivers.remove(receiver);
    }

    /** Releases every receiver registered here. */
    public synchronized void unregister() {
        // The manager can only be null when nothing was ever registered, because registerReceiver
        // runs init() first, so the list is empty in that case too.
        if (manager != null) {
            for (BroadcastReceiver receiver : receivers) {
                manager.unregisterReceiver(receiver);
            }
        }
        receivers.clear();
    }
}
