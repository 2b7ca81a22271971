/*
 * Plain stand-in for the MoPub SDK's EventForwardingBroadcastReceiver: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Local receiver of an interstitial's events; it holds the interstitial's listener.
 */
public class EventForwardingBroadcastReceiver extends BroadcastReceiver {

    private final Object mCustomEventInterstitialListener;
    private final long mBroadcastIdentifier;

    public EventForwardingBroadcastReceiver(Object customEventInterstitialListener, long broadcastIdentifier) {
        mCustomEventInterstitialListener = customEventInterstitialListener;
        mBroadcastIdentifier = broadcastIdentifier;
    }

    /**
     * Empty here, so the listener never hears anything; the MoPub SDK's receiver passes the
     * interstitial's broadcasts on to it.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
