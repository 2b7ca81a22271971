package com.dralatec.traceback.ads;

import com.dralatec.traceback.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Contains HTTP posting logic with compression support.
 */
public final class HttpHelper {
    // Compress payloads longer than this many characters.
    private static final int COMPRESS_THRESHOLD = 256;

    /**
     * Posts JSON data to the given URL and returns the HTTP response.
     *
     * @param data JSON payload.
     * @param url  target endpoint.
     * @return {@link HttpResponse} carrying response body, status code, message and latency,
     * or {@code null} on failure.
     */
    public static HttpResponse postJson(JSONObject data, String url) {
        try {
            URL endpoint = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            connection.setRequestMethod(decodeString(95, '\0', 4).intern());
            connection.setRequestProperty(decodeString(99, '\uf715', 12).intern(), decodeString(111, '\0', 31).intern());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // 60 second connect and read timeouts
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);

            boolean compress = false;
            byte[] payloadBytes;

            String rawPayload = data.toString();
            String signature = Clock.computeHmac(rawPayload);
            rawPayload = rawPayload.substring(0, rawPayload.lastIndexOf('}')) + decodeString(167, '\0', 7).intern() + signature + decodeString(174, '\ud253', 2).intern();
            payloadBytes = rawPayload.getBytes(decodeString(70, '\u5f7e', 5).intern());
            if (rawPayload.length() > COMPRESS_THRESHOLD) {
                compress = true;
            }

            if (compress) {
                connection.setRequestProperty(decodeString(75, '\0', 16).intern(), decodeString(91, '\0', 4).intern());
                payloadBytes = gzipCompress(payloadBytes);
            }
            long startTime = Clock.getElapsedRealtime();
            DataOutputStream output = null;
            try {
                connection.connect();
                output = new DataOutputStream(connection.getOutputStream());
                output.write(payloadBytes);
                output.flush();
            } finally {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception ignored) {
                        // ignore
                    }
                }
            }
            String body = readResponse(connection);
            int httpCode = connection.getResponseCode();
            String msg = connection.getResponseMessage();
            if (httpCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.disconnect();
            }
            long duration = Clock.getElapsedRealtime() - startTime;
            return new HttpResponse(body, httpCode, msg, duration);
        } catch (Exception exception) {
            LogUtils.LogError(decodeString(0, '\uf34d', 15).intern(), decodeString(15, '\0', 28).intern() + exception.getLocalizedMessage(), exception);
        }
        return null;
    }

    /**
     * Fetches remote data by performing an HTTP GET and returns the response.
     *
     * @param url remote resource URL.
     * @return {@link HttpResponse} carrying response body, status code, message and latency,
     * or {@code null} on failure.
     */
    public static HttpResponse fetch(String url) {
        try {
            URL endpoint = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) endpoint.openConnection();
            connection.setRequestMethod(decodeString(142, '\0', 3).intern());
            long startTime = Clock.getElapsedRealtime();
            String body = readResponse(connection);
            int httpCode = connection.getResponseCode();
            String msg = connection.getResponseMessage();
            if (httpCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                connection.disconnect();
            }
            long duration = Clock.getElapsedRealtime() - startTime;
            return new HttpResponse(body, httpCode, msg, duration);
        } catch (Exception exception) {
            LogUtils.LogError(decodeString(0, '\uf34d', 15).intern(), decodeString(43, '\uf994', 27).intern() + exception.getLocalizedMessage(), exception);
        }
        return null;
    }

    /**
     * Reads response body from the given {@link HttpURLConnection}.
     *
     * @param connection HTTP connection.
     * @return Response body text, or {@code null} if it could not be read.
     */
    private static String readResponse(HttpURLConnection connection) {
        BufferedReader reader = null;
        InputStream stream = null;
        String result = null;
        try {
            stream = connection.getInputStream();
            reader = new BufferedReader(new InputStreamReader(stream));
            StringBuffer buffer = new StringBuffer();
            String line;
            while ((line = reader.readLine()) != null) {
                if (buffer.length() > 0) {
                    buffer.append('\r');
                }
                buffer.append(line);
            }
            result = buffer.toString();
        } catch (Exception exception) {
            LogUtils.LogError(decodeString(0, '\uf34d', 15).intern(), decodeString(145, '\0', 22).intern(), exception);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
        return result;
    }

    /**
     * Compresses the given data using GZIP. Used for payloads above the compression threshold.
     */
    private static byte[] gzipCompress(byte[] data) {
        GZIPOutputStream gzipStream = null;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            gzipStream = new GZIPOutputStream(buffer);
            gzipStream.write(data);
            gzipStream.flush();
            gzipStream.close();
            return buffer.toByteArray();
        } catch (Exception exception) {
            throw new RuntimeException(exception);
        } finally {
            if (gzipStream != null) {
                try {
                    gzipStream.close();
                } catch (Exception ignored) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns the JSON text of the given response, or {@code null} for a null response.
     */
    public static String getBody(HttpResponse response) {
        return response == null ? null : response.getBody();
    }

    // Decodes the obfuscated string literals.

    private static final long KEY_SEED = 1128345561320737970L;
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
