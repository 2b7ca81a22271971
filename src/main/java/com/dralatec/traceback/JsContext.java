/*
 * Runs a named JS function with arguments and reports its result to a callback.
 */
package com.dralatec.traceback;

/**
 * A JS context that runs a script and calls its functions.
 */
public interface JsContext {
    void callFunction(JsCallback callback, String method, Object... params);
}
