/*
 * Tracks whether the device has a network connection by listening for one broadcast action, which
 * the constructor registers with the application context. onReceive first reads a boolean extra:
 * if it is set, the connected flag is cleared. Otherwise it asks ConnectivityManager for the
 * active network, sets the flag from it and notifies listeners. The flag and the listener set are
 * guarded by this object's lock. Callers should call unregister to end the registration that the
 * constructor makes.
 */
package com.dralatec.traceback.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dralatec.traceback.LogUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * NetworkReceiver
 * 
 * A simple class to listen to network connection.
 */
public final class NetworkReceiver extends BroadcastReceiver {

    /**
     * Holds the application context, so registration, unregistration and service lookup are not
     * tied to the caller's component.
     */
    private Context context;
    private boolean connected = false;
    private static String TAG;
    private Set<Action> listeners = new HashSet<Action>();

    static
    {
        // Must run before the TAG assignment, because decodeString reads decodeTable and
        // decodeKey.
        initDecodeTables();
        TAG = decodeString(187, '\u0136', 27).intern();
    }

    public NetworkReceiver(Context ctx) {
        context = ctx.getApplicationContext();
        LogUtils.LogDebug(TAG, decodeString(0, '\0', 30).intern());
        IntentFilter filter = new IntentFilter();
        filter.addAction(decodeString(30, '\0', 36).intern());

        // Stays registered until unregister is called on this same instance.
        context.registerReceiver(this, filter);
    }

    public final void unregister() {
        context.unregisterReceiver(this);
    }

    public final synchronized void addListener(Action listener) {
        listeners.add(listener);
    }

    public final synchronized void removeListener(Action listener) {
        listeners.remove(listener);
    }

    /**
     * Copies the set under the lock, so a listener's perform() can add or remove listeners without
     * a ConcurrentModificationException on the live set.
     */
    private synchronized Set<Action> copyListeners() {
        return new HashSet<Action>(listeners);
    }

    private void notifyConnected() {
        for(Action action : copyListeners()) {
            action.perform();
        }
    }

    private void notifyDisconnected() {
        // Listeners are only walked through here, none of them is called
        Iterator<Action> iterator = copyListeners().iterator();
        while (iterator.hasNext()) {
            iterator.next();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // Matches the action the constructor registered and ignores any other. A null action
            // throws here, and the catch below logs it.
            if (!intent.getAction().equals(decodeString(30, '\0', 36).intern())) {
                return;
            }
            LogUtils.LogDebug(TAG, decodeString(66, '\u5d2f', 27).intern());
            boolean noConnectivity = intent.getBooleanExtra(decodeString(93, '\0', 14).intern(), false);
            if (noConnectivity) {
                LogUtils.LogDebug(TAG, decodeString(107, '\u8e1b', 31).intern());

                Iterator<Action> iterator = copyListeners().iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                }
                setConnected(false);
            } else {
                ConnectivityManager connectivityMgr = (ConnectivityManager) this.context
                        .getSystemService(decodeString(175, '\0', 12).intern());
                NetworkInfo netInfo = connectivityMgr.getActiveNetworkInfo();

                // getActiveNetworkInfo gives null when there is no active network, which counts as
                // disconnected.
                boolean hasConnection = (netInfo != null && netInfo.isConnected());

                if (hasConnection) {
                    LogUtils.LogDebug(TAG,
                            decodeString(156, '\uc116', 8).intern() + netInfo.getTypeName()
                                    + decodeString(164, '\0', 11).intern());
                }

                if (!hasConnection) {
                    setConnected(false);

                    notifyDisconnected();
                } else {
                    setConnected(true);

                    notifyConnected();
                }
            }

        } catch (Exception e) {
            // Exceptions are logged rather than thrown out of onReceive. If the failure comes
            // before setConnected, the flag keeps its old value.
            ErrorLogger.logError(TAG, decodeString(138, '\u720a', 18).intern(), e, false);
        }
    }

    /**
     * @return the connected
     */
    public final synchronized boolean isConnected() {
        // The synchronized read pairs with setConnected, so other threads see the latest value
        // written by onReceive.
        return connected;
    }

    /**
     * @param connected
     *            the connected to set
     */
    private synchronized void setConnected(boolean connected) {
        // Only onReceive writes the flag.
        this.connected = connected;
    }

    /** Decodes an obfuscated string from the decode table. **/
    private static String decodeString(int offset, char initialXor, int length) {
        if (decodeTable.length == 0) return "";
        char[] decoded = new char[length];
        for (int i = 0; i < length; i++) {
            // Each output char is the table char XORed with i times decodeKey, cast to char, and
            // with initialXor. offset plus length must stay within the table.
            decoded[i] = (char)(decodeTable[offset + i] ^ (i * decodeKey) ^ initialXor);
        }
        return new String(decoded);
    }

    static private long decodeKey;
    static private char[] decodeTable;
    static void initDecodeTables() {
        decodeTable = new char[]{};
        decodeKey = 1868838019263312688L;
    }
}
