/*
 * Receives a local broadcast from the MRAID video player and passes a callback to the owning
 * RewardedVideoIntegration, which records the video as completed. showAd registers it only for
 * rewarded VAST videos, and trackClose unregisters it.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dralatec.traceback.CallbackSafeRunnable;

final class VideoPlayerReceiver extends BroadcastReceiver {

    VideoPlayerReceiver(RewardedVideoIntegration integration) {
        super();
        this.integration = integration;
    }

    final RewardedVideoIntegration integration;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // As with the rewarded activity receiver, completion is routed through onCallbackReceived
        // rather than called directly. The context and intent are not used.
        this.integration.onCallbackReceived(new CallbackSafeRunnable() {
            @Override
            public void safeRun() {
                integration.trackVideoCompleted();
            }
        });
    }
}
