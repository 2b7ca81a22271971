package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.SafeRunnable;

final class AdRefreshRunnable extends SafeRunnable {
	private NativeAdViewTracker tracker;
	private ViewGroup adView;

	AdRefreshRunnable(NativeAdViewTracker tracker, ViewGroup adView) {
		this.tracker = tracker;
		this.adView = adView;
	}

	@Override
	public void safeRun() {
		// Wrap the renderer's view map, then hand the found ad over on the main thread.
		BaseNativeAd nativeAd = tracker.findNativeAd(adView);
		// only act when a native ad was found for this view
		if (nativeAd != null) {
			tracker.wrapRendererViewMap(tracker.extractNativeAd(nativeAd));
			tracker.postOnMainThread(new SafeRunnable() {
				@Override
				public void safeRun() {
					tracker.attachListener(nativeAd);
				}
			});
		}
	}
}
