/*
 * The plain-AdListener form of the native-ad integration. ImpressionWrapper carries the same type
 * filter as NativeWrapper, for apps whose listener is not a NativeAdListener.
 */
package com.dralatec.traceback.integrations.facebook;

import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.dralatec.traceback.DralatecConnector;

/**
 * Native ads that report to a plain {@link AdListener}: the {@link ImpressionWrapper} set in place of the app's
 * listener turns the ad's impression and click into ad events. Banners and interstitials have their own integrations.
 */
final class FacebookAdImpressionListener extends NativeAdIntegration {

    FacebookAdImpressionListener(DralatecConnector connector) {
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

    final class ImpressionWrapper extends AdListenerWrapper {

        ImpressionWrapper(AdListener delegate) {
            super(delegate);
        }

        @Override
        public boolean accept(Ad ad) {
            // Same test as NativeWrapper.accept: true only when the ad is neither an AdView nor an
            // InterstitialAd.
            return !(ad instanceof AdView) && !(ad instanceof InterstitialAd);
        }
    }
}
