/*
 * Ties one VAST video activity to a one-shot local broadcast. The constructor registers the
 * receiver under an action unique to this object, refreshes the integration's receiver map and
 * queues a report lookup on the connector thread; the lookup's handler later runs onDataReady.
 * When the action arrives, onReceive unregisters first, so any later broadcast is not heard, and
 * then passes the completion to the integration's callback wrapper.
 */
package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.CallbackSafeRunnable;

/**
 * Follows a VAST video shown in a {@link MraidVideoPlayerActivity}: it looks up the video's ad report (the display
 * is sent once its tracking data is read) and, under its own action, hears of the video's completion.
 */
final class CompleteReceiver extends BroadcastReceiver {

    // The action this receiver listens to; it is also the complete tracker added to the video.
    final String BroadcastAction;
    private final MopubVastIntegration integration;
    private final Context context;

    CompleteReceiver(MopubVastIntegration integration, MraidVideoPlayerActivity activity, VastVideoConfig config,
            Runnable onDataReady) {
        this.integration = integration;
        // The application context is kept rather than the activity, so that the unregister in
        // onReceive reaches the same LocalBroadcastManager singleton without keeping the activity
        // alive.
        this.context = activity.getApplicationContext();
        // The action is the class name, a dot and the hex identity hash of this receiver. Two
        // videos shown one after the other therefore each hear only their own completion.
        this.BroadcastAction = CompleteReceiver.class.getName() + '.' + Integer.toHexString(System.identityHashCode(this));
        LocalBroadcastManager.getInstance(context).registerReceiver(this, new IntentFilter(BroadcastAction));
        integration.registeredReceivers = integration.findReceiverMap();
        integration.runOnConnectorThread(new MopubReportLookup(integration, config,
                new MopubVastIntegration.VideoPlayerReportHandler(integration, activity, config, onDataReady)));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Unregistering before anything else makes the completion one-shot, even if the tracker
        // fires twice.
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
        integration.onCallbackReceived(new CallbackSafeRunnable() {
            @Override
            public void safeRun() {
                integration.trackVideoCompleted();
            }
        });
    }
}
