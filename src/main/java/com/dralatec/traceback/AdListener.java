/*
 * Callbacks the app receives when a tracked ad opens or closes, with the ad's id and type.
 */
package com.dralatec.traceback;

/**
 * The app's listener for the ads that the SDK tracks.
 */
public interface AdListener {
    void adDisplayed(String id, Advertising.AdType adType);

    void adClosed(String id, Advertising.AdType adType);
}
