/*
 * Callback for a JS function call's result, with an optional error callback.
 */
package com.dralatec.traceback;

/**
 * Receives the result of a JS function called in a {@link JsContext}.
 */
public interface JsCallback {
    void onResult(String result);

    default void onError(String error) {
    }
}
