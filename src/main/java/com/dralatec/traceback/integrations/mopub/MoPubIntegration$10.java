package com.dralatec.traceback.integrations.mopub;

import com.mopub.mobileads.ResponseBodyInterstitial;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.ObjectField;
import com.dralatec.traceback.ObjectFieldChecker;

final class MoPubIntegration$10 implements ObjectFieldChecker {
    private MopubVastIntegration owner;
    private VastVideoConfig config;

    MoPubIntegration$10(MopubVastIntegration owner, VastVideoConfig config) {
        this.owner = owner;
        this.config = config;
    }

    @Override
    public final boolean check(ObjectField field) {
        if (field.getValue() == null) {
            return false;
        } else if (!(field.getValue() instanceof ResponseBodyInterstitial)) {
            return false;
        } else {
            ResponseBodyInterstitial iface = (ResponseBodyInterstitial) field.getValue();
            VastVideoConfig resolved = owner.resolveVastConfig(iface);
            
            if (resolved == null) return false;
            return owner.matchesVastConfig(config, resolved);
        }
    }
}
