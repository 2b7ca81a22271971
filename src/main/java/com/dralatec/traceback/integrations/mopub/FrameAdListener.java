package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.FrameListener;

import java.lang.ref.WeakReference;

final class FrameAdListener implements FrameListener {
	private AdViewMap owner;
	private WeakReference<ViewGroup> adViewRef;

	FrameAdListener(AdViewMap owner, WeakReference<ViewGroup> adViewRef) {
		this.owner = owner;
		this.adViewRef = adViewRef;
	}

	@Override
	public void onFrameChanged() {
		ViewGroup adView = adViewRef.get();
		if (adView != null) {
			BaseNativeAd nativeAd = owner.tracker.findNativeAd(adView);
			// only act when a native ad was found for this view
			if (nativeAd != null) {
				owner.tracker.attachListener(nativeAd);
			}
		} else {
			// the adView was garbage collected
			owner.tracker.removeFrameListener(this);
		}
	}
}
