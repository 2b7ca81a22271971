package com.dralatec.traceback.ads;

import android.content.Context;

import com.dralatec.traceback.SafeRunnable;

final class RegisterListenerTask extends SafeRunnable {
    private AppsFlyerAttribution owner;
    private Context context;
    private AttributionListener2 callback;

    RegisterListenerTask(AppsFlyerAttribution owner, Context context, AttributionListener2 callback) {
        this.owner = owner;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public final void safeRun() {
        AppsFlyerAttribution.registerListener(owner, context, callback);
    }
}
