package com.dralatec.traceback.ads;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.dralatec.traceback.LogUtils;

/**
 * Forwards console messages of the web view to {@link LogUtils#LogDebug}.
 */
final class ConsoleLogClient extends WebChromeClient {
    private static long decodeKey = -3205416754593627917L;

    /** A reference to the JsWebView instance with which this client is associated. */
    private JsWebView owner = null;

    /**
     * Creates a new instance of this console log client
     */
    ConsoleLogClient(JsWebView owner) {
        super();
        this.owner = owner;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        logMessage(message.messageLevel() + decode(""), message.sourceId(), message
                .lineNumber(), message.message());
        return super.onConsoleMessage(message);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        logMessage("", sourceID, lineNumber, message);
        super.onConsoleMessage(message, lineNumber, sourceID);
    }

    /**
     * Outputs the console message to the log.
     *
     * @param level
     *            Console log level
     * @param sourceID
     *            the source ID
     * @param lineNumber
     *            the line number
     * @param message
     *            the message
     */
    private static void logMessage(String level, String sourceID, int lineNumber,
                                   String message) {
        LogUtils.LogDebug(decode(""), level + message + decode("")
                + lineNumber + decode("") + sourceID);
    }

    // Decodes an obfuscated string whose first character is the key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length == 0) return "";
        char first = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            result[i - 1] = (char) (chars[i] ^ i * first ^ decodeKey);
        }
        return new String(result);
    }
}
