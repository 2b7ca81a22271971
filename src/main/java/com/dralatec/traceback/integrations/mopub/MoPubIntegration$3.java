package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class MoPubIntegration$3 extends BroadcastReceiver {
    final MopubVastIntegration owner;

    MoPubIntegration$3(MopubVastIntegration owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.owner.onCallbackReceived(new MoPubIntegration$3$1(this));
    }
}
