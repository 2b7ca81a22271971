/*
 * Holds what one HTTP request produced: the raw body, the time it took, and a Meta with the status
 * code and message. No setters exist, so the values stay as passed to the constructor.
 */
package com.dralatec.traceback.ads;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The response of an HTTP request: its body, status and duration.
 */
public final class HttpResponse {

    private String body;
    /**
     * Taken as given by the caller; the class does no timing itself.
     */
    private long durationMillis;
    private Meta meta;

    /**
     * Constructor
     *
     * @param body  - Response body, a JSON string.
     * @param statusCode - HTTP status code.
     * @param message     - HTTP status message.
     * @param durationMillis - How long the request took.
     */
    public HttpResponse(String body, int statusCode, String message,
                        long durationMillis) {
        this.body = body;
        this.durationMillis = durationMillis;
        this.meta = new Meta(statusCode, message);
    }

    public final String getBody() {
        return this.body;
    }

    /**
     * A null or empty body gives an empty object instead of throwing. A non-empty body that is not
     * a JSON object throws JSONException. The body is parsed again on each call, so each call
     * returns a new object.
     */
    public final JSONObject getJsonObject() throws JSONException {
        if (!TextUtils.isEmpty(this.body)) {
            return new JSONObject(this.body);
        }

        return new JSONObject();
    }

    public final Meta getMeta() {
        return this.meta;
    }

    public final long getDurationMillis() {
        return this.durationMillis;
    }

    /**
     * HttpResponse metadata - keeps just the status code and message.
     */
    public static final class Meta {
        /**
         * Holds the status code and message exactly as they were passed; no range check is made.
         */
        private int code;
        private String message;

        public Meta(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public final int getCode() {
            return this.code;
        }

        public final String getMessage() {
            return this.message;
        }
    }
}
