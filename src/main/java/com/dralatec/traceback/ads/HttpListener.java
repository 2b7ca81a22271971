package com.dralatec.traceback.ads;

/**
 * Callback interface for HTTP responses.
 */
public interface HttpListener {
    /**
     * Called with the response of an HTTP request.
     *
     * @param response the response as a {@link HttpResponse}.
     */
    void onResponse(HttpResponse response);

    /**
     * Called with the response of an HTTP request and an error message.
     *
     * @param response the response as a {@link HttpResponse}.
     * @param error    error message.
     */
    void onError(HttpResponse response, String error);
}
