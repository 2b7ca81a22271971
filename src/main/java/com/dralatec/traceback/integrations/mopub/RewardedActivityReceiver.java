/*
 * Receives a local broadcast and passes a callback to the owning RewardedVideoIntegration, which
 * records the rewarded video as completed. The integration registers this receiver for rewarded
 * MRAID activities and unregisters it in trackClose.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.CallbackSafeRunnable;

final class RewardedActivityReceiver extends BroadcastReceiver {

    RewardedActivityReceiver(RewardedVideoIntegration integration) {
        super();
        this.integration = integration;
    }

    final RewardedVideoIntegration integration;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Completion tracking is wrapped in a CallbackSafeRunnable and handed to
        // onCallbackReceived instead of being called inline. The broadcast intent's contents are
        // never read.
        this.integration.onCallbackReceived(new CallbackSafeRunnable() {
            @Override
            public void safeRun() {
                integration.trackVideoCompleted();
            }
        });
    }
}
