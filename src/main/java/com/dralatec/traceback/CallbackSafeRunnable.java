package com.dralatec.traceback;

/**
 * A {@link SafeRunnable} handed to an ad SDK's or the SDK's own callback queue.
 */
public abstract class CallbackSafeRunnable extends SafeRunnable {
}
