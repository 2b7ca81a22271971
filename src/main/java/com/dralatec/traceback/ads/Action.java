package com.dralatec.traceback.ads;

/**
 * Interface for actions.
 */
public interface Action {
    void perform();
}
