/*
 * Sits in the ad SDK's MRAID package so that code outside it can call the bridge's package-private
 * isClicked. A null bridge counts as not clicked.
 */
package com.mopub.mraid;

/**
 * The SDK's own helper inside the ad SDK's MRAID package: it reads the package-private click state of a
 * {@link MraidBridge}.
 */
public final class TBMraidBridge {

    private TBMraidBridge() {
    }

    /**
     * @param bridge the bridge of an MRAID web view
     * @return whether the user clicked the ad shown through the bridge
     */
    public static boolean isClicked(MraidBridge bridge) {
        return bridge != null && bridge.isClicked();
    }
}
