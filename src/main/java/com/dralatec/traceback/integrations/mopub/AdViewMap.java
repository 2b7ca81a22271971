/*
 * Wraps a renderer's map of ad views so that each view newly put into it gets a frame listener
 * registered with the tracker, plus an attach-state listener that keeps that frame listener
 * registered only while the view sits in a window.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

final class AdViewMap extends WeakHashMap {
	final NativeAdViewTracker tracker;

	AdViewMap(NativeAdViewTracker tracker, Map map) {
		super();
		this.tracker = tracker;
		putAll(map);
	}

	@Override
	public Object put(Object key, Object value) {
		if (containsKey(key)) {
			// a view put again is listened to already
			return super.put(key, value);
		}
		ViewGroup adView = (ViewGroup) key;
		// A weak reference lets the frame listener outlive the view without keeping it in memory.
		WeakReference<ViewGroup> listenedView = new WeakReference<>(adView);
		// start listening to frame changes of this adView
		FrameAdListener frameListener = new FrameAdListener(this, listenedView);
		tracker.setupFrameListener(frameListener);

		adView.addOnAttachStateChangeListener(new AttachStateListener(this, frameListener));
		return super.put(adView, value);
	}
}
