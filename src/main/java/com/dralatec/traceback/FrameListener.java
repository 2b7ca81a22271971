/*
 * Callback that IAgent.setupFrameListener registers and removeFrameListener takes away.
 */
package com.dralatec.traceback;

/**
 * Called on every frame while frames are watched.
 */
public interface FrameListener {
    void onFrameChanged();
}
