package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.FrameListener;

import java.lang.ref.WeakReference;

final class FrameAdListener implements FrameListener {
	private AdViewMap owner;
	private WeakReference<ViewGroup> groupRef;

	FrameAdListener(AdViewMap owner, WeakReference<ViewGroup> weak) {
		this.owner = owner;
		this.groupRef = weak;
	}

	@Override
	public void onFrameChanged() {
		ViewGroup adView = groupRef.get();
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
