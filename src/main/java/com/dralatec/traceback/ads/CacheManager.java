package com.dralatec.traceback.ads;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.LogUtils;

import org.json.JSONObject;

/**
 * Runs requests in the background once the network is connected.
 */
public final class CacheManager {
    static int sequenceA = 0;
    static int sequenceB = 1;
    private static long serialKey;
    static String logTag;

    static {
        initKey();
        logTag = decode("").intern();
        int i = sequenceA + 5;
        sequenceB = i % 128;
    }

    private Context context;

    /**
     * The network receiver that detects connectivity changes.
     */
    NetworkReceiver networkReceiver;

    private boolean closed = false;

    /**
     * Constructor.
     * @param context the app context
     */
    public CacheManager(Context context) {
        this.context = context.getApplicationContext();
        this.networkReceiver = new NetworkReceiver(context.getApplicationContext());
    }

    /**
     * Gets the network receiver.
     * @return the network receiver
     */
    public final NetworkReceiver getNetworkReceiver() {
        int i = sequenceB + 23;
        sequenceA = i % 128;
        return this.networkReceiver;
    }

    /**
     * Unregisters the network receiver; later requests are refused.
     */
    public final void close() {
        int i = sequenceA + 41;
        sequenceB = i % 128;
        this.networkReceiver.unregister();
        this.closed = true;
        int i2 = sequenceA + 125;
        sequenceB = i2 % 128;
    }

    /**
     * Posts the JSON to the URL in the background and reports the result.
     * @param url the url to post to
     * @param json the data to post
     * @param listener the listener to report responses
     */
    @TargetApi(3)
    public final void fetch(String url, JSONObject json, HttpListener listener) {
        int i = sequenceB + 89;
        sequenceA = i % 128;
        if (TextUtils.isEmpty(url)) {
            LogUtils.LogError(logTag, decode("").intern());
            int i2 = sequenceA + 37;
            sequenceB = i2 % 128;
            return;
        }
        execute(listener, new Provider() {
            @Override
            public final HttpResponse provide() {
                return HttpHelper.postJson(json, url);
            }
        });
        int i3 = sequenceB + 19;
        sequenceA = i3 % 128;
    }

    /**
     * Used internally for executing the network fetch operation
     * asynchronously.
     */
    final void execute(HttpListener httpListener, Provider provider) {
        int i = sequenceB + 43;
        sequenceA = i % 128;
        switch (this.closed ? 'G' : 29) {
            case 'G':
                LogUtils.LogError(logTag, decode("").intern());
                int i2 = sequenceA + 99;
                sequenceB = i2 % 128;
                return;
            default:
                Clock.executeTask(new CacheFetchTask(this), httpListener, provider);
                return;
        }
    }

    /**
     * The event provider.
     */
    interface Provider {
        HttpResponse provide();
    }

    static void initKey() {
        serialKey = -2814054166230116170L;
    }

    /**
     * Decodes an obfuscated string.
     *
     * @param text the string to decode
     * @return the decoded string
     */
    private static String decode(String text) {
        if (text != null && text.isEmpty()) return "";
        char[] chars;
        int i = sequenceA + 101;
        sequenceB = i % 128;
        if (text == null) {
            chars = null;
        } else {
            int i2 = sequenceB + 69;
            sequenceA = i2 % 128;
            chars = text.toCharArray();
        }
        char[] shuffleChars = CharShuffler.shuffleChars(serialKey, chars);
        for (int i3 = 4; i3 < shuffleChars.length; i3++) {
            shuffleChars[i3] = (char) ((int) (((long) (shuffleChars[i3] ^ shuffleChars[i3 % 4])) ^ (((long) (i3 - 4)) * serialKey)));
        }
        return new String(shuffleChars, 4, shuffleChars.length - 4);
    }
}
