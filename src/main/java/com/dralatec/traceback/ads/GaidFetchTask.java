/*
 * When run, reads the device id through DeviceInfo.getDeviceId and passes it to the callback if
 * one was given.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

import com.dralatec.traceback.UidReadyCallback;

/**
 * Fetches the advertising id (with the fallbacks of {@link DeviceInfo#getDeviceId(Context)}) off the main thread
 * and hands it to the callback.
 */
final class GaidFetchTask implements Runnable {
    private final DralatecTracebackImpl owner;
    private final Context context;
    private final UidReadyCallback callback;

    GaidFetchTask(DralatecTracebackImpl owner, Context context, UidReadyCallback callback) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {
        String id = DeviceInfo.getDeviceId(context);
        // With a null callback, the id is still read and then discarded.
        if (callback != null) {
            callback.onUidReady(id);
        }
    }
}
