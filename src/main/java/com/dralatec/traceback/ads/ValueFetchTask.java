/*
 * Runs in the background to download one value by its full key. If the body carries an encrypted
 * field, it decrypts it, then checks that the text can be encoded in a decoded charset. It stores
 * the result under the cache key and posts it to the listener on the main thread. When the network
 * receiver reports no connection, it registers a FetchRetryAction so the load restarts later.
 * Other failures are logged or dropped.
 */
package com.dralatec.traceback.ads;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.json.JSONObject;

final class ValueFetchTask extends AsyncTask<Object, Object, Object> {
    final CacheResultCallback callback;

    ValueFetchTask(CacheResultCallback callback) {
        this.callback = callback;
    }

    /**
     * params must be fullKey, cacheKey and listener, in the order CacheResultCallback passes them.
     */
    @Override
    protected final Object doInBackground(Object... params) {
        String fullKey;
        String cacheKey;
        OnValueReceivedListener listener;
        try {
            fullKey = (String) params[0];
            cacheKey = (String) params[1];
            listener = (OnValueReceivedListener) params[2];
            // When offline, it makes no request and waits for the receiver to fire a retry.
            if (!callback.loader.owner.connection.getNetworkReceiver().isConnected()) {
                callback.loader.owner.connection.getNetworkReceiver().addListener(
                        new FetchRetryAction(this, fullKey, cacheKey, listener));
                return null;
            }
            try {
                HttpResponse response = HttpHelper.fetch(fullKey);
                // A null response or any status other than 200 is dropped if still connected. A
                // retry is queued only when the connection has gone.
                if (response == null || response.getMeta().getCode() != HttpURLConnection.HTTP_OK) {
                    if (callback.loader.owner.connection.getNetworkReceiver().isConnected()) {
                        return null;
                    }
                    callback.loader.owner.connection.getNetworkReceiver().addListener(
                            new FetchRetryAction(this, fullKey, cacheKey, listener));
                    return null;
                }

                String jsonStr = HttpHelper.getBody(response);
                JSONObject json = new JSONObject(jsonStr);
                // If this field is empty, the whole body text becomes the value. If it is present,
                // it is decrypted using two more fields from the same object.
                String rawValue = json.optString(decodeString("", new int[]{}, false).intern());
                String resultValue = jsonStr;

                if (!TextUtils.isEmpty(rawValue)) {
                    String iv = json.optString(decodeString("", new int[]{}, true).intern());
                    String checksum = json.optString(decodeString(null, new int[]{}, true).intern());
                    resultValue = Clock.decryptAes(rawValue,
                            RemoteValueLoader.appTag,
                            iv, checksum);
                }

                // A value the decoded charset cannot encode is logged with fullKey and is neither
                // stored nor delivered.
                if (!Charset.forName(decodeString("", new int[]{}, false).intern())
                        .newEncoder()
                        .canEncode(resultValue)) {
                    ErrorLogger.logError(decodeString("", new int[]{}, true).intern(),
                            new StringBuilder()
                                    .append(decodeString(null, new int[]{}, true).intern())
                                    .append(fullKey)
                                    .append(decodeString("", new int[]{}, true).intern())
                                    .toString(),
                            null, false);
                    return null;
                }

                // Empty results are skipped. Storing happens before the post, so the cache already
                // holds the value when the listener runs.
                if (!TextUtils.isEmpty(resultValue)) {
                    callback.loader.owner.store.putWithTimestamp(cacheKey, resultValue);
                    MainThread.postToMainThread(new ValueDeliveryRunnable(
                            this, listener, cacheKey, resultValue));
                }
                return null;
            } catch (Exception e) {
                // Same offline rule as above. A failure while connected is logged with the
                // exception and is not retried.
                if (!callback.loader.owner.connection.getNetworkReceiver().isConnected()) {
                    callback.loader.owner.connection.getNetworkReceiver().addListener(
                            new FetchRetryAction(this, fullKey, cacheKey, listener));
                    return null;
                }
                ErrorLogger.logError(decodeString("", new int[]{}, true).intern(),
                        new StringBuilder()
                                .append(decodeString("", new int[]{}, true).intern())
                                .append(fullKey)
                                .toString(),
                        e, false);
                return null;
            }
        } catch (Exception e) {
            // Catches failures outside the request, such as a wrong type in params.
            ErrorLogger.logError(decodeString("", new int[]{}, true).intern(),
                    decodeString("", new int[]{}, true).intern(), e, false);
            return null;
        }
    }

    // Decodes an obfuscated string from the character table.
    private static String decodeString(String input, int[] params, boolean reverse) {
        // Copies count chars from offset start. A non-null input supplies one flag byte per char,
        // and each output char becomes twice the input char, plus the flag bit, minus the previous
        // output char.
        if (tableChars.length == 0) return "";
        try {
            byte[] flip = input == null ? null : input.getBytes("");

            int start = params[0];
            int count = params[1];
            int offset = params[2];
            int rotate = params[3];
            char[] data = tableChars;
            char[] buffer = new char[count];
            System.arraycopy(data, start, buffer, 0, count);
            char[] delta;
            if (flip != null) {
                delta = new char[count];
                char prev = 0;
                for (int i = 0; i < count; i++) {
                    if (flip[i] == 1) {
                        delta[i] = (char) ((buffer[i] << 1) + 1 - prev);
                    } else {
                        delta[i] = (char) ((buffer[i] << 1) - prev);
                    }
                    prev = delta[i];
                }
            } else {
                delta = buffer;
            }
            // Rotates left by rotate. For example, count 4, rotate 1 turns abcd into bcda.
            if (rotate > 0) {
                char[] tmp = new char[count];
                System.arraycopy(delta, 0, tmp, 0, count);
                System.arraycopy(tmp, 0, delta, count - rotate, rotate);
                System.arraycopy(tmp, rotate, delta, 0, count - rotate);
            }
            char[] result = delta;
            if (reverse) {
                result = new char[count];
                for (int i = 0; i < count; i++) {
                    result[i] = delta[count - i - 1];
                }
            }
            // Subtracts offset from every char after the optional reversal.
            if (offset > 0) {
                for (int i = 0; i < count; i++) {
                    result[i] -= params[2];
                }
            }
            return new String(result);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast makes the compiler treat a checked exception as one of type T, so the
     * checked exception propagates without being declared. Callers write throw rethrow(t) only to
     * satisfy flow analysis, because this method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static char[] tableChars = {};
}
