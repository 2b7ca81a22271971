/*
 * Adapts Choreographer's per-frame callback to the FrameLoop, running its next pass;
 * frameTimeNanos is ignored.
 */
package com.dralatec.traceback.ads;

import android.view.Choreographer;

final class FrameLoopCallback implements Choreographer.FrameCallback {

    private FrameLoop loop;

    FrameLoopCallback(FrameLoop loop) {
        this.loop = loop;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        loop.run();
    }
}
