package com.dralatec.traceback.ads;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an HTTP request payload with metadata such as unique ID and status.
 */
public final class RequestEnvelope {

    private JSONObject payload; //sent json
    private boolean sent; //sending status
    private String requestId; //unique UUID

    /**
     * Constructs a new RequestEnvelope with default values.
     *
     * @param payload JSON payload to send.
     */
    RequestEnvelope(JSONObject payload) {
        this(payload, false, UUID.randomUUID().toString());
    }

    /**
     * Constructs a new RequestEnvelope with specified values.
     *
     * @param payload   JSON payload.
     * @param sent      sending status.
     * @param requestId unique ID.
     */
    RequestEnvelope(JSONObject payload, boolean sent, String requestId) {
        this.payload = payload;
        this.sent = sent;
        this.requestId = requestId;
    }

    /**
     * Converts this RequestEnvelope to a JSONObject.
     *
     * @return envelope as JSON.
     * @throws JSONException if conversion fails.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jso = new JSONObject();
        jso.put(decodeString(0, (char) 0xf75b, 8).intern(), payload);
        jso.put(decodeString(8, (char) 0, 4).intern(), requestId);
        return jso;
    }

    /**
     * Returns the JSON payload.
     *
     * @return payload.
     */
    public JSONObject getPayload() { return payload; }

    /**
     * Returns the unique request ID.
     *
     * @return request ID.
     */
    public String getRequestId() { return requestId; }

    // Decodes the obfuscated string literals.

    private static final long KEY_SEED = -1326510587625423616L;
    private static final char[] KEY_CHARS = {
    };

    private static String decodeString(int offset, char constant, int length) {
        if (KEY_CHARS.length == 0) return "";
        char[] chars = new char[length];
        for (int i = 0; i < length; i++)
            chars[i] = (char) (KEY_CHARS[offset + i] ^ ((long) i * KEY_SEED) ^ constant);
        return new String(chars);
    }
}
