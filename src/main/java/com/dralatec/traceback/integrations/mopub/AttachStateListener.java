/*
 * Ties one view's frame listener to its window attachment, registering it with the tracker on
 * attach and removing it on detach.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.View;

import com.dralatec.traceback.FrameListener;

final class AttachStateListener implements View.OnAttachStateChangeListener {
	private AdViewMap map;
	private FrameListener listener;

	AttachStateListener(AdViewMap map, FrameListener frameListener) {
		this.map = map;
		this.listener = frameListener;
	}

	@Override
	public void onViewAttachedToWindow(View view) {
		map.tracker.setupFrameListener(listener);
	}

	@Override
	public void onViewDetachedFromWindow(View view) {
		map.tracker.removeFrameListener(listener);
	}
}
