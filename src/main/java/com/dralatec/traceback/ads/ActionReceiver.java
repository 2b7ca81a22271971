/*
 * BroadcastReceiver that holds the SDK instance and, on any broadcast it receives, logs one debug
 * status line.
 */
package com.dralatec.traceback.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.LogUtils;

/**
 * Debug receiver registered at the end of the start: logs the state of the SDK when its action is broadcast.
 */
final class ActionReceiver extends BroadcastReceiver {
    private final DralatecTracebackImpl owner;

    ActionReceiver(DralatecTracebackImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Reads the owner's initialized field directly at receive time; the line shows only when
        // LogUtils.logDebug is set.
        LogUtils.LogDebug(ActionReceiver.class.getSimpleName(), "initialized=" + owner.initialized
                + " testMode=" + owner.isTestMode() + " userId=" + owner.getUserIdentity().getUserId());
    }
}
