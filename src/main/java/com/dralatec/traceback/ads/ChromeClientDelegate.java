/*
 * Forwards each WebView chrome callback to two clients in turn, so an extra observer can see every
 * page event without replacing the client that is already installed. The constructor fixes both
 * clients. Each override calls the delegate inside a try block and ignores anything it returns,
 * and then either the wrapped client or the WebChromeClient default supplies the real effect and
 * result. A failure in the delegate is passed to ErrorLogger with two strings that decodeString
 * builds from a static character table, which the static initializer fills once before any
 * instance exists. Exceptions from the wrapped client or the default are not caught and go back to
 * the caller.
 */
package com.dralatec.traceback.ads;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.nio.ByteBuffer;

/**
 * This class wraps an existing WebChromeClient.
 * Every callback is first passed to the delegate client, whose exceptions
 * are caught and logged, and then to the wrapped client, or to the default
 * implementation when there is no wrapped client.
 */
public final class ChromeClientDelegate extends android.webkit.WebChromeClient
        implements com.dralatec.traceback.WebChromeClientWrapper {

    // Encoded character table from which the log strings are decoded
    private static char[] encodedChars;
    /**
     * Multiplied by each character's position in decodeString, so the mask changes from one
     * character to the next. It is set once in the static initializer and never changed.
     */
    private static long decodeKey;

    /**
     * May be null. Each callback then falls back to the WebChromeClient default, and
     * getWrappedWebChromeClient returns null.
     */
    private android.webkit.WebChromeClient wrappedClient;
    /**
     * Never checked for null. A null delegate makes each callback throw NullPointerException
     * inside the try, which is an Exception, so it is logged and forwarding still goes on.
     */
    private android.webkit.WebChromeClient delegateClient;

    static {
        try {
            // Sized to the highest range decodeString is asked for: the last call reads 38
            // characters from offset 975, which ends at index 1012.
            char[] chars = new char[1013];
            // ByteBuffer is big-endian by default, so every two ISO-8859-1 bytes form one char,
            // with the first byte as the high half.
            java.nio.CharBuffer data = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer();
            // With no bytes the table is left empty, which decodeString checks first. Otherwise
            // exactly 1013 chars are copied, and fewer remaining would throw
            // BufferUnderflowException and end in the catch below.
            if (data.remaining() == 0) chars = new char[0]; else data.get(chars, 0, 1013);
            encodedChars = chars;
            decodeKey = 4786685578981595595L;
        } catch (Throwable t) {
            // sneakyThrow throws the original throwable unchanged; the throw keyword only tells
            // the compiler the block ends here. An exception leaving a static initializer makes
            // the class fail to initialize, so no instance can then be created.
            throw sneakyThrow(t);
        }
    }

    public ChromeClientDelegate(
            android.webkit.WebChromeClient wrappedClient,
            android.webkit.WebChromeClient delegateClient) {

        // The base WebChromeClient supplies the default behaviour that every callback falls back
        // to when wrappedClient is null.
        super();
        this.wrappedClient = wrappedClient;
        this.delegateClient = delegateClient;
    }

    @Override
    public final WebChromeClient getWrappedWebChromeClient() {
        // Returns the client given first to the constructor, not the delegate, so code that
        // unwraps this object reaches the underlying client. The result is null when none was
        // given.
        return wrappedClient;
    }

    @Override
    public final void onProgressChanged(android.webkit.WebView view, int s) {
        try {
            // Called before the wrapped client, so the delegate sees the progress value even if
            // the wrapped client throws afterwards.
            delegateClient.onProgressChanged(view, s);
        } catch (Exception e) {
            // Only Exception is caught, so an Error from the delegate leaves the method before the
            // wrapped client or the default runs. The first string, 31 chars from offset 0, is the
            // same in every callback; each callback picks its own range for the second.
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(31, '\u425c', 38).intern(), e, false);
        }
        // Exactly one of the wrapped client or the default runs, never both.
        if (wrappedClient != null) {
            wrappedClient.onProgressChanged(view, s);
        } else {
            super.onProgressChanged(view, s);
        }

    }

    @Override
    public final void onReceivedTitle(android.webkit.WebView view, java.lang.String s) {
        try {
            delegateClient.onReceivedTitle(view, s);
        } catch (Exception e) {
            // Second-string ranges sit back to back in the table: 31 plus 38 gives this offset of
            // 69, then 69 plus 36 gives the next one, 105.
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(69, '\ufea8', 36).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onReceivedTitle(view, s);
        } else {
            super.onReceivedTitle(view, s);
        }
    }

    @Override
    public final void onReceivedIcon(android.webkit.WebView view, android.graphics.Bitmap bitmap) {
        try {
            delegateClient.onReceivedIcon(view, bitmap);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(105, '\ubdb4', 35).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onReceivedIcon(view, bitmap);
        } else {
            super.onReceivedIcon(view, bitmap);
        }
    }

    @Override
    public final void onReceivedTouchIconUrl(android.webkit.WebView view, java.lang.String s, boolean b) {
        try {
            delegateClient.onReceivedTouchIconUrl(view, s, b);
        } catch (Exception e) {
            // A key of zero leaves only the position mask, index times decodeKey, applied to each
            // character.
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(140, '\0', 43).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onReceivedTouchIconUrl(view, s, b);
        } else {
            super.onReceivedTouchIconUrl(view, s, b);
        }
    }

    @Override
    public final void onShowCustomView(android.view.View view, android.webkit.WebChromeClient.CustomViewCallback customViewCallback) {
        try {
            delegateClient.onShowCustomView(view, customViewCallback);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(183, '\0', 37).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onShowCustomView(view, customViewCallback);
        } else {
            super.onShowCustomView(view, customViewCallback);
        }
    }

    @Override
    @Deprecated
    public final void onShowCustomView(android.view.View view, int i, android.webkit.WebChromeClient.CustomViewCallback customViewCallback) {
        try {
            delegateClient.onShowCustomView(view, i, customViewCallback);
        } catch (Exception e) {
            // Uses the same 183/37 range as the two-argument overload, so a failure in either
            // overload is reported with the same message.
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(183, '\0', 37).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onShowCustomView(view, i, customViewCallback);
        } else {
            super.onShowCustomView(view, i, customViewCallback);
        }
    }

    @Override
    public final void onHideCustomView() {
        try {
            delegateClient.onHideCustomView();
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(220, '\ued7b', 37).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onHideCustomView();
        } else {
            super.onHideCustomView();
        }
    }

    @Override
    public final boolean onCreateWindow(android.webkit.WebView view, boolean b, boolean b1, android.os.Message message) {
        try {
            // The delegate's boolean is ignored. Only the wrapped client or the default decides
            // whether the new window request is handled.
            delegateClient.onCreateWindow(view, b, b1, message);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(257, '\0', 35).intern(), e, false);
        }
        // Choosing by null at call time means a null wrapped client gives the default result here.
        return (wrappedClient != null) ? wrappedClient.onCreateWindow(view, b, b1, message) : super.onCreateWindow(view, b, b1, message);
    }

    @Override
    public final void onRequestFocus(android.webkit.WebView view) {
        try {
            delegateClient.onRequestFocus(view);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(292, '\0', 35).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onRequestFocus(view);
        } else {
            super.onRequestFocus(view);
        }
    }

    @Override
    public final void onCloseWindow(android.webkit.WebView view) {
        try {
            delegateClient.onCloseWindow(view);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(327, '\0', 34).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onCloseWindow(view);
        } else {
            super.onCloseWindow(view);
        }
    }

    @Override
    public final boolean onJsAlert(android.webkit.WebView view, java.lang.String s, java.lang.String s1, android.webkit.JsResult jsResult) {
        try {
            // Even if the delegate handles the alert and returns true, the wrapped client still
            // receives the same JsResult. The returned value comes only from the wrapped client or
            // the default.
            delegateClient.onJsAlert(view, s, s1, jsResult);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(361, '\u8a8a', 30).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.onJsAlert(view, s, s1, jsResult) : super.onJsAlert(view, s, s1, jsResult);
    }

    @Override
    public final boolean onJsConfirm(android.webkit.WebView view, java.lang.String s, java.lang.String s1, android.webkit.JsResult jsResult) {
        try {
            delegateClient.onJsConfirm(view, s, s1, jsResult);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(391, '\ucef2', 32).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.onJsConfirm(view, s, s1, jsResult) : super.onJsConfirm(view, s, s1, jsResult);
    }

    @Override
    public final boolean onJsPrompt(android.webkit.WebView view, java.lang.String s, java.lang.String s1, java.lang.String s2, android.webkit.JsPromptResult jsPromptResult) {
        try {
            // The JsPromptResult object is shared: the delegate gets it first, then the chosen
            // client gets it.
            delegateClient.onJsPrompt(view, s, s1, s2, jsPromptResult);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(423, '\0', 31).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.onJsPrompt(view, s, s1, s2, jsPromptResult) : super.onJsPrompt(view, s, s1, s2, jsPromptResult);
    }

    @Override
    public final boolean onJsBeforeUnload(android.webkit.WebView view, java.lang.String s, java.lang.String s1, android.webkit.JsResult jsResult) {
        try {
            delegateClient.onJsBeforeUnload(view, s, s1, jsResult);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(454, '\0', 37).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.onJsBeforeUnload(view, s, s1, jsResult) : super.onJsBeforeUnload(view, s, s1, jsResult);
    }

    @Override
    @Deprecated
    public final void onExceededDatabaseQuota(java.lang.String s, java.lang.String s1, long l, long l1, long l2, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
        try {
            // Deprecated callbacks are forwarded in the same order, so a wrapped client that still
            // overrides them keeps receiving them.
            delegateClient.onExceededDatabaseQuota(s, s1, l, l1, l2, quotaUpdater);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(491, '\0', 44).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onExceededDatabaseQuota(s, s1, l, l1, l2, quotaUpdater);
        } else {
            super.onExceededDatabaseQuota(s, s1, l, l1, l2, quotaUpdater);
        }
    }

    @Override
    @Deprecated
    public final void onReachedMaxAppCacheSize(long l, long l1, android.webkit.WebStorage.QuotaUpdater quotaUpdater) {
        try {
            delegateClient.onReachedMaxAppCacheSize(l, l1, quotaUpdater);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(535, '\uce74', 45).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onReachedMaxAppCacheSize(l, l1, quotaUpdater);
        } else {
            super.onReachedMaxAppCacheSize(l, l1, quotaUpdater);
        }
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(java.lang.String s, android.webkit.GeolocationPermissions.Callback callback) {
        try {
            // The same callback object goes to the delegate and then to the wrapped client or the
            // default, in that order.
            delegateClient.onGeolocationPermissionsShowPrompt(s, callback);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(580, '\0', 55).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onGeolocationPermissionsShowPrompt(s, callback);
        } else {
            super.onGeolocationPermissionsShowPrompt(s, callback);
        }
    }

    @Override
    public final void onGeolocationPermissionsHidePrompt() {
        try {
            delegateClient.onGeolocationPermissionsHidePrompt();
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(635, '\0', 55).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onGeolocationPermissionsHidePrompt();
        } else {
            super.onGeolocationPermissionsHidePrompt();
        }
    }

    @Override
    public final void onPermissionRequest(PermissionRequest permissionRequest) {
        try {
            // The delegate sees the request first. Whatever it does with the request, the wrapped
            // client or the default still receives it afterwards.
            delegateClient.onPermissionRequest(permissionRequest);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(690, '\0', 40).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onPermissionRequest(permissionRequest);
        } else {
            super.onPermissionRequest(permissionRequest);
        }
    }

    @Override
    public final void onPermissionRequestCanceled(PermissionRequest permissionRequest) {
        try {
            delegateClient.onPermissionRequestCanceled(permissionRequest);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(730, '\0', 48).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onPermissionRequestCanceled(permissionRequest);
        } else {
            super.onPermissionRequestCanceled(permissionRequest);
        }
    }

    @Override
    @Deprecated
    public final boolean onJsTimeout() {
        try {
            // The delegate's answer is ignored; the value returned below decides whether the
            // script keeps running.
            delegateClient.onJsTimeout();
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(778, '\0', 32).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.onJsTimeout() : super.onJsTimeout();
    }

    @Override
    @Deprecated
    public final void onConsoleMessage(java.lang.String s, int i, java.lang.String s1) {
        try {
            delegateClient.onConsoleMessage(s, i, s1);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(810, '\0', 37).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.onConsoleMessage(s, i, s1);
        } else {
            super.onConsoleMessage(s, i, s1);
        }
    }

    @Override
    public final boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
        try {
            delegateClient.onConsoleMessage(consoleMessage);
        } catch (Exception e) {
            // Shares the 810/37 range with the deprecated three-argument overload, so both
            // overloads log the same message.
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(810, '\0', 37).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final android.graphics.Bitmap getDefaultVideoPoster() {
        try {
            // The delegate's bitmap is discarded; the delegate is called only so it sees the
            // request.
            delegateClient.getDefaultVideoPoster();
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(847, '\0', 42).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.getDefaultVideoPoster() : super.getDefaultVideoPoster();
    }

    @Override
    public final android.view.View getVideoLoadingProgressView() {
        try {
            // As with the poster, the delegate's view is thrown away, and only the wrapped
            // client's view or the default view is returned.
            delegateClient.getVideoLoadingProgressView();
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(889, '\u0f3a', 48).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.getVideoLoadingProgressView() : super.getVideoLoadingProgressView();
    }

    @Override
    public final void getVisitedHistory(android.webkit.ValueCallback<java.lang.String[]> valueCallback) {
        try {
            // The delegate and then the chosen client receive the same ValueCallback for the
            // history.
            delegateClient.getVisitedHistory(valueCallback);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(937, '\ufaea', 38).intern(), e, false);
        }
        if (wrappedClient != null) {
            wrappedClient.getVisitedHistory(valueCallback);
        } else {
            super.getVisitedHistory(valueCallback);
        }
    }

    @Override
    public final boolean onShowFileChooser(android.webkit.WebView view, android.webkit.ValueCallback<android.net.Uri[]> valueCallback, android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
        try {
            // The same valueCallback and parameters go to both the delegate and the chosen client.
            // The boolean returned comes only from the chosen client.
            delegateClient.onShowFileChooser(view, valueCallback, fileChooserParams);
        } catch (Exception e) {
            ErrorLogger.logError(decodeString(0, '\0', 31).intern(), decodeString(975, '\u442a', 38).intern(), e, false);
        }
        return (wrappedClient != null) ? wrappedClient.onShowFileChooser(view, valueCallback, fileChooserParams)
                : super.onShowFileChooser(view, valueCallback, fileChooserParams);
    }

    // Decodes length characters starting at offset in the encoded table, using the given key
    private static String decodeString(int offset, char key, int length) {
        // With an empty table the method returns at once without indexing, so the offset and
        // length are never checked against the table.
        if (encodedChars.length == 0) return "";
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            // Precedence makes this encodedChars[offset + index] ^ (index * decodeKey) ^ key,
            // computed in long; the casts keep only the low 16 bits. At index 0 the product is 0,
            // so the first char is just the table entry XOR key. An offset plus length above 1013
            // would throw ArrayIndexOutOfBoundsException.
            chars[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(chars);
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the throwable is thrown as it is, checked or not,
        // and callers need no throws clause.
        throw (T) thrown;
    }

}
