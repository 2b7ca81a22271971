/*
 * A native-ad integration whose only acting part is NativeWrapper. Its accept test keeps the
 * wrapper to ads that are neither AdView banners nor interstitials.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.NativeAdListener;
import com.dralatec.traceback.DralatecConnector;

/**
 * Native ads that report to a {@link NativeAdListener} (added only when the SDK has that type, see
 * {@link ClassResolver}): the {@link NativeWrapper} set in place of the app's listener turns the ad's impression and
 * click into ad events.
 */
final class FacebookAdErrorListener extends NativeAdIntegration {

    FacebookAdErrorListener(DralatecConnector connector) {
        super(connector);
    }

    @Override
    public void setupListeners() {
    }

    @Override
    public void register() {
    }

    @Override
    public void destroy() {
    }

    final class NativeWrapper extends AdListenerWrapper implements NativeAdListener {

        NativeWrapper(NativeAdListener delegate) {
            super(delegate);
        }

        @Override
        public boolean accept(Ad ad) {
            // Decides by the ad's runtime type: an AdView or an InterstitialAd gives false, and
            // any other Ad gives true, so banner and interstitial callbacks pass by without
            // becoming native-ad events.
            return !(ad instanceof AdView) && !(ad instanceof InterstitialAd);
        }
    }
}
