/*
 * Calls named script functions inside a JsWebView, looking up the script's context once and
 * caching it. callFunction posts a runnable to the main thread; on first use that runnable posts a
 * ContextLookup for the script, parses the JSON reply into result and data, sets ready, and then
 * calls result plus a separator plus the method name through callScript with the parameters. After
 * ready is set, calls skip the lookup and go straight to callScript. Lookup and parse failures
 * reach the caller's callback.onError with a prefix added, and ready stays false so the next call
 * looks up again.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsContext;
import com.dralatec.traceback.SafeRunnable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A {@link JsContext} that resolves its script context once through a {@link JsWebView}
 * and then calls functions on it.
 */
public final class JsFunctionContext implements JsContext {
    /**
     * Script handed to ContextLookup to find the context that functions are called on.
     */
    String script;
    /**
     * Prefix of every function name sent to callScript, taken from the lookup reply.
     */
    String result;
    private JsWebView webView;
    /**
     * Second field of the lookup reply; in this class it is read only by toString.
     */
    String data;
    /**
     * Set only inside the lookup reply after both fields are stored, so several calls made before
     * the first reply each post their own lookup.
     */
    boolean ready;

    // Counters of the obfuscated control flow; their parity keeps the throwing branches unreached
    static int stepIndex = 0;
    static int nextStep = 1;

    /**
     * A null webView is accepted, but then callFunction does nothing and the callback is never
     * invoked.
     */
    public JsFunctionContext(JsWebView webView, String script) {
        this.webView = webView;
        this.script = script;
    }

    @Override
    public final String toString() {
        // Reads result and data as they stand; before a successful lookup both are null and
        // StringBuilder appends the text "null".
        String string = new StringBuilder().append(decodeString(new int[]{}, 10).intern()).
                append(result).append(decodeString(new int[]{}, 1).intern())
                .append(data).append(decodeString(new int[]{}, 1).intern()).toString();
        stepIndex = (nextStep + 51) % 128;
        return string;
    }

    @Override
    public final void callFunction(final JsCallback callback, final String method, final Object... parameters) {
        stepIndex = (nextStep + 99) % 128;
        if ((nextStep + 99) % 2 != 0) {
        }
        // Copied to a final local so the nested runnables and callback can capture it.
        final JsWebView webView = this.webView;
        if (webView != null) {
            webView.runOnMainThread(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    nextStep = (stepIndex + 71) % 128;
                    if ((stepIndex + 71) % 2 == 0) {
                    }
                    // Checked inside the main-thread runnable, so the choice between lookup and
                    // direct call is made when the work runs, not when callFunction is called.
                    if (!ready) {
                        webView.runOnMainThread(new JsWebView.ContextLookup(webView, script, new JsCallback() {
                            @Override
                            public final void onResult(String resultJson) {
                                try {
                                    // A reply that is not valid JSON goes to onError with the raw
                                    // reply appended, and the return skips both setting ready and
                                    // calling the function.
                                    JSONObject obj = new JSONObject(resultJson);
                                    // optString gives an empty string for a missing key, so a
                                    // reply lacking these fields still marks the context ready.
                                    result = obj.optString(decodeString("", 1, 1, 176, false).intern());
                                    data = obj.optString(decodeString("", 1, 1, 183, true).intern());
                                    ready = true;
                                } catch (JSONException e) {
                                    callback.onError(new StringBuilder().append(decodeString("", 8, 29, 160, true).intern()).append(resultJson).toString());
                                    return;
                                }
                                nextStep = (stepIndex + 79) % 128;
                                if ((stepIndex + 79) % 2 == 0) {
                                }
                                // The function name is result, then the separator, then method;
                                // e.g. result ctx and method play give ctx, the separator, then
                                // play.
                                webView.callScript(callback, new StringBuilder().append(result).
                                        append(decodeString("", 1, 1, 111, false).intern())
                                        .append(method).toString(), parameters);
                            }

                            @Override
                            public final void onError(String error) {
                                // Only reports the failure; ready is untouched, so the next
                                // callFunction tries the lookup again.
                                callback.onError(new StringBuilder().append(decodeString("", 2, 22, 158, true).intern()).append(error).toString());
                                stepIndex = (nextStep + 53) % 128;
                            }
                        }));
                    } else {
                        // Cached path: the same name shape as after a lookup, built from the
                        // stored result.
                        webView.callScript(callback, new StringBuilder().append(result).
                                append(decodeString(-1613619125, (byte) 0, (short) 0,
                                        -58, -1871253874).intern()).append(method)
                                .toString(), parameters);
                        nextStep = (stepIndex + 113) % 128;
                    }
                }

            });
            stepIndex = (nextStep + 23) % 128;
            if ((nextStep + 23) % 2 == 0) {
            }
        }
    }

    private static int[] encodedInts = {};

    /**
     * Each pair of ints gives four chars (high then low 16 bits of each), which
     * BlowfishCipher.cipherBlock transforms in place before they are written at twice the pair
     * index; e.g. the pair at i = 2 fills output chars 4 to 7. The input length must be even and
     * size at most twice that length, and size trims the output.
     */
    private static String decodeString(int[] decode, int size) {
        if (decode.length == 0) return "";
        stepIndex = (nextStep + 91) % 128;
        if ((nextStep + 91) % 2 != 0) {
        }
        char[] previous = new char[4];
        char[] stringBuilder = new char[decode.length << 1];
        // Each call gets its own copy of the key table, so nothing cipherBlock does to it reaches
        // the static array.
        int[] compiled = encodedInts.clone();
        for (int i = 0; i < decode.length; i += 2) {
            nextStep = (stepIndex + 45) % 128;
            if ((stepIndex + 45) % 2 == 0) {
            }
            // E.g. 0x00410042 splits into the chars 0x0041 and 0x0042.
            previous[0] = (char) (decode[i] >> 16);
            previous[1] = (char) decode[i];
            previous[2] = (char) (decode[i + 1] >> 16);
            previous[3] = (char) decode[i + 1];
            BlowfishCipher.cipherBlock(previous, compiled, false);
            stringBuilder[i << 1] = previous[0];
            stringBuilder[(i << 1) + 1] = previous[1];
            stringBuilder[(i << 1) + 2] = previous[2];
            stringBuilder[(i << 1) + 3] = previous[3];
        }
        return new String(stringBuilder, 0, size);
    }

    private static byte[] runnableEncodedBytes =
            {-56};
    private static short[] runnableEncodedShorts;
    private static int runnableCharSeed = 1871253920;
    private static int runnableLengthSeed = 57;
    private static int runnableIndexSeed = 1613619125;

    // Decodes an obfuscated string constant used by the function call runnable
    private static String decodeString(int index, byte xorKey, short addend, int lengthOffset, int charOffset) {
        StringBuilder stringBuilder = new StringBuilder();
        int length = lengthOffset + runnableLengthSeed;
        boolean lengthFromTable;
        if (length == -1) {
            stepIndex = (nextStep + 65) % 128;
            lengthFromTable = true;
        } else {
            lengthFromTable = false;
        }
        if (lengthFromTable) {
            if (runnableEncodedBytes != null) {
                length = (byte) (runnableEncodedBytes[runnableIndexSeed + index] + runnableLengthSeed);
            } else {
                length = (short) (runnableEncodedShorts[runnableIndexSeed + index] + runnableLengthSeed);
            }
        }
        if (length > 0) {
            int position = index + length - 2 + runnableIndexSeed;
            if (lengthFromTable) {
                stepIndex = (nextStep + 123) % 128;
                position += 1;
            }
            char current = (char) (runnableCharSeed + charOffset);
            stringBuilder.append(current);
            stepIndex = (nextStep + 11) % 128;
            for (int count = 1; count < length; count++) {
                int nextPosition;
                if (runnableEncodedBytes == null) {
                    nextPosition = position - 1;
                    current = (char) (((short) (runnableEncodedShorts[position] + addend) ^ xorKey) + current);
                } else {
                    nextStep = (stepIndex + 27) % 128;
                    if ((stepIndex + 27) % 2 == 0) {
                        nextPosition = position + 49;
                        current %= (byte) (runnableEncodedBytes[position] + addend) | xorKey;
                    } else {
                        nextPosition = position - 1;
                        current = (char) (((byte) (runnableEncodedBytes[position] + addend) ^ xorKey) + current);
                    }
                }
                stringBuilder.append(current);
                position = nextPosition;
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Subtracted from every character after offset is added.
     */
    private static int callbackCharShift = 65;

    // Decodes an obfuscated string constant used by the context lookup callback
    private static String decodeString(String value, int rotation, int length, int offset, boolean reverse) {
        if (value == null || value.isEmpty()) return "";
        nextStep = (stepIndex + 67) % 128;
        char[] source;
        if (value != null) {
            source = value.toCharArray();
            nextStep = (stepIndex + 111) % 128;
        } else {
            source = null;
        }
        char[] decoded = new char[length];
        stepIndex = (nextStep + 45) % 128;
        for (int i = 0; i < length; i++) {
            decoded[i] = (char) (source[i] + offset);
            decoded[i] -= callbackCharShift;
        }
        if (rotation > 0) {
            stepIndex = (nextStep + 109) % 128;
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            // The first rotation chars go to the end and the rest move to the front; a rotation of
            // zero or less skips this step.
            System.arraycopy(copy, 0, decoded, length - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, length - rotation);
        }
        char[] output;
        if (reverse) {
            nextStep = (stepIndex + 125) % 128;
            output = new char[length];
            for (int i = 0; i < length; i++) {
                output[i] = decoded[length - i - 1];
            }
        } else {
            output = decoded;
        }
        return new String(output);
    }

}
