package com.dralatec.traceback.ads;

/**
 * Callback interface for HTTP responses.
 */
public interface HttpListener {
    /**
     * Called with the response of an HTTP request.
     *
     * @param response the response as a {@link StoredEvent}.
     */
    void onResponse(StoredEvent response);

    /**
     * Called with the response of an HTTP request and an error message.
     *
     * @param response the response as a {@link StoredEvent}.
     * @param error    error message.
     */
    void onError(StoredEvent response, String error);
}
