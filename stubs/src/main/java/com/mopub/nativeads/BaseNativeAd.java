/*
 * Plain stand-in for the MoPub SDK's BaseNativeAd: only the members the SDK calls or names.
 */
package com.mopub.nativeads;

/**
 * Base of a network's native ad; it tells its event listener of impressions and clicks.
 */
public abstract class BaseNativeAd {

    private NativeEventListener mNativeEventListener;

    public void setNativeEventListener(NativeEventListener nativeEventListener) {
        mNativeEventListener = nativeEventListener;
    }

    protected final void notifyAdImpressed() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdImpressed();
        }
    }

    protected final void notifyAdClicked() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdClicked();
        }
    }

    /**
     * Told of a native ad's impression and click.
     */
    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }
}
