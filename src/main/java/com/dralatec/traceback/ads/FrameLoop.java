/*
 * One pass of the frame loop: while the dispatcher is scheduled it calls every listener's
 * onFrameChanged under the dispatcher lock, then re-arms itself through a Choreographer frame
 * callback on API 16 and up, or a 50 ms handler delay below that.
 */
package com.dralatec.traceback.ads;

import android.os.Build;
import android.view.Choreographer;

import com.dralatec.traceback.FrameListener;
import com.dralatec.traceback.SafeRunnable;

final class FrameLoop extends SafeRunnable {

    private FrameDispatcher dispatcher;

    FrameLoop(FrameDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public void safeRun() {
        synchronized (dispatcher) {
            if (dispatcher.scheduled) {
                for (FrameListener listener : dispatcher.listeners) {
                    listener.onFrameChanged();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (dispatcher.frameCallback == null) {
                        dispatcher.frameCallback = new FrameLoopCallback(this);
                    }

                    Choreographer.getInstance().postFrameCallback(dispatcher.frameCallback);
                } else {
                    dispatcher.handler.postDelayed(this, 50);
                }
            } else {
                // Clearing the cached callback ends the loop and makes the next start build a
                // callback around its own FrameLoop.
                dispatcher.frameCallback = null;
            }
        }
    }
}
