/*
 * Callback that InitTask adds to ad config; when it completes, the tracker's onResumed runs.
 */
package com.dralatec.traceback.ads;

final class ResumeHandler implements AsyncStore.Callback {
    private InitTask owner;

    ResumeHandler(InitTask owner) {
        this.owner = owner;
    }

    @Override
    public final void onDone() {
        DralatecTracebackImpl.onResumed(owner.tracker);
    }
}
