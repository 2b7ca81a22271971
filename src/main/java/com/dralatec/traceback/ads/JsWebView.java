package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;

import java.util.HashMap;

public final class JsWebView {
    private static char[] encodedChars = {};
    private static long decodeKey = 3286422643122752643L;

    WebView webView;
    String errorMessage = null;

    HashMap<String, JsCallback> callbacks = new HashMap<>();
    private Handler handler;

    public JsWebView(final Context context) {
        synchronized (this) {
            handler = new Handler(Looper.getMainLooper());
            handler.post(new SafeRunnable() {
                @Override
                public void safeRun() {
                    // The web view is created on the main thread.
                    webView = createWebView(context);
                }
            });
        }
    }

    private WebView createWebView(Context context) {
        WebView webView;
        try {
            webView = new WebView(context);
        } catch (Exception e) {
            errorMessage = e.getClass().getName() + decode(0, '\0', 2).intern()
                    + e.getLocalizedMessage();
            return null;
        }

        webView.setWillNotDraw(true);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setDefaultTextEncodingName(decode(2, '\u7887', 5).intern());
        webView.setWebChromeClient(new ConsoleLogClient(this));
        webView.addJavascriptInterface(new JsBridge(this), decode(7, '\uc040', 13).intern());
        webView.loadUrl(decode(20, '\0', 11).intern());
        return webView;
    }

    /**
     * Runs the specified {@link Runnable} on the main run loop if our handler is configured and we
     * are not already on the main thread. On the main thread, runs the specified {@link Runnable}
     * inline. Does nothing if no handler is configured.
     */
    final void runOnMainThread(Runnable runnable) {
        Handler handler = getHandler();
        if (handler != null) {
            // Make sure we're on the main thread.
            if (Thread.currentThread() != Looper.getMainLooper().getThread())
                handler.post(runnable);
            else
                runnable.run();
        }
    }

    final void callScript(JsCallback callback, String scriptTemplate, Object... templateParameters) {
        runOnMainThread(new ScriptRunnable(this, ScriptFormatter.format(scriptTemplate, templateParameters), callback));
    }

    private synchronized Handler getHandler() {
        return handler;
    }

    /**
     * Shuts down the JavaScript runner and performs the necessary clean-up, such as removing the
     * JavaScript interface, stopping the current page and releasing the {@link WebView}.
     */
    public final void destroy() {
        runOnMainThread(new WebViewTeardown(this));
    }

    /**
     * Escapes the script and inserts it, together with the given id and the bridge name, into a
     * script template.
     */
    static String buildScript(String id, String script) {
        String escaped = script.replace(decode(31, '\u421d', 1).intern(), decode(32, '\0', 2).intern())
                .replace(decode(34, '\0', 1).intern(), decode(35, '\0', 2).intern())
                .replace(decode(37, '\u9ba3', 2).intern(), decode(39, '\0', 3).intern())
                .replace(decode(42, '\u2347', 1).intern(), decode(43, '\0', 3).intern());
        return String.format(decode(46, '\ud3b7', 126).intern(), decode(7, '\uc040', 13).intern(), id, escaped,
                decode(172, '\0', 22).intern(), decode(7, '\uc040', 13).intern(), id, decode(172, '\0', 22).intern());
    }

    // Decodes an obfuscated string from the encoded character table.
    private static String decode(int offset, char mask, int length) {
        if (encodedChars.length == 0) return "";
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            chars[i] = (char) (encodedChars[offset + i] ^ i * decodeKey ^ mask);
        }
        return new String(chars);
    }

    /**
     * Takes JavaScript snippets and combines them with their formatted parameters.
     */
    static final class ScriptFormatter {
        private static char[] encodedText = {};
        private static long textKey = -8097064281205824236L;

        /**
         * Formats the given script template and any additional parameters appropriately for
         * JavaScript. {@code null} parameters are skipped.
         *
         * @param script
         *            the script to insert into the template
         * @param parameters
         *            the parameters to format
         * @return the formatted script template with values inserted
         */
        public static String format(String script, Object... parameters) {
            StringBuilder formattedParameters = new StringBuilder();
            for (Object parameter : parameters) {
                if (parameter == null)
                    continue;

                // Separator between parameters
                if (formattedParameters.length() > 0)
                    formattedParameters.append(decodeText(0, '\u5bdd', 2).intern());

                formattedParameters.append(formatArg(parameter));
            }

            // Format final string
            return String.format(decodeText(2, '\0', 6).intern(), script, formattedParameters);
        }

        /**
         * Formats an object into a string representation that can be inserted into a JavaScript
         * snippet. Strings are escaped and wrapped by a template, other objects whose text is
         * numeric are used as they are, and anything else becomes an empty string.
         *
         * @param arg
         *            the argument to format for insertion into a JavaScript snippet
         * @return the formatted argument
         */
        private static String formatArg(Object arg) {
            String result = "";
            if (arg instanceof String) {
                String escaped = ((String) arg)
                        .replace(decodeText(8, '\0', 1).intern(), decodeText(9, '\u7558', 2).intern())
                        .replace(decodeText(11, '\0', 1).intern(), decodeText(12, '\uf9e1', 2).intern())
                        .replace(decodeText(14, '\0', 1).intern(), decodeText(15, '\0', 2).intern())
                        .replace(decodeText(17, '\0', 1).intern(), decodeText(18, '\u2a19', 2).intern());
                result = String.format(decodeText(20, '\0', 4).intern(), escaped);
            } else {
                try {
                    // numeric literal
                    Double.parseDouble(arg.toString());
                    result = arg.toString();
                } catch (NumberFormatException ignored) {
                }
            }

            return result;
        }

        // Decodes an obfuscated string from the encoded character table.
        private static String decodeText(int offset, char mask, int length) {
            if (encodedText.length == 0) return "";
            char[] chars = new char[length];
            for (int i = 0; i < length; i++) {
                chars[i] = (char) (encodedText[offset + i] ^ i * textKey ^ mask);
            }
            return new String(chars);
        }
    }

    /**
     * Runs a context's script, whose result names the JS object that holds the context's functions.
     */
    static final class ContextLookup implements Runnable {
        private final JsWebView webView;
        private final String script;
        private final JsCallback callback;

        ContextLookup(JsWebView webView, String script, JsCallback callback) {
            this.webView = webView;
            this.script = script;
            this.callback = callback;
        }

        @Override
        public final void run() {
            webView.callScript(callback, script);
        }
    }
}
