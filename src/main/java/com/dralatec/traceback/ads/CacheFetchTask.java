package com.dralatec.traceback.ads;

import android.os.AsyncTask;

import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

/**
 * Runs a request in the background once the network is connected and
 * reports the result on the main thread.
 */
final class CacheFetchTask extends AsyncTask<Object, Object, Object> {
    private static int sequenceA = 0;
    private static int sequenceB = 1;
    private static char[] alphabet = {};
    private static char delimiter = '\u0005';

    final CacheManager manager;

    CacheFetchTask(CacheManager cacheManager) {
        this.manager = cacheManager;
    }

    @Override
    protected final Object doInBackground(Object... params) {
        int i = sequenceA + 71;
        sequenceB = i % 128;
        HttpListener listener = (HttpListener) params[0];
        CacheManager.Provider provider = (CacheManager.Provider) params[1];
        if (this.manager.networkReceiver.isConnected()) {
            try {
                HttpResponse response = provider.provide();
                if (response != null) {
                    String body = HttpHelper.getBody(response);
                    LogUtils.LogDebug(CacheManager.logTag, decodeText(46, "", (byte) 21).intern() + body);
                    MainThread.runOnMainThread(new DeliverRunnable(this, listener, response));
                    return null;
                }
                MainThread.runOnMainThread(new FetchResultRunnable(this, response, listener));
                return null;
            } catch (Exception e) {
                final String error = decodeText(30, "", (byte) 62).intern() + e.getLocalizedMessage();
                MainThread.runOnMainThread(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        listener.onError(null, error);
                    }
                });
                return null;
            }
        } else {
            this.manager.networkReceiver.addListener(new CacheCallback(this, listener, provider));
            int i2 = sequenceA + 111;
            sequenceB = i2 % 128;
            switch (i2 % 2 == 0 ? 13 : 4) {
                case 4:
                default:
                    return null;
            }
        }
    }

    private static String decodeText(int length, String text, byte shift) {
        if (alphabet.length == 0) return "";
        char[] charArray;
        if (text != null) {
            int i = sequenceA + 45;
            sequenceB = i % 128;
            charArray = text.toCharArray();
        } else {
            charArray = null;
        }
        char[] table = alphabet;
        char key = delimiter;
        char[] result = new char[length];
        // An odd trailing character is only shifted
        if (length % 2 != 0) {
            length--;
            result[length] = (char) (charArray[length] - shift);
            int i3 = sequenceA + 7;
            sequenceB = i3 % 128;
        }
        if (length > 1) {
            for (int i4 = 0; i4 < length; i4 += 2) {
                char first = charArray[i4];
                char second = charArray[i4 + 1];
                if (first == second) {
                    result[i4] = (char) (first - shift);
                    result[i4 + 1] = (char) (second - shift);
                } else {
                    int divide = IntMath.divide(first, key);
                    int remainder = IntMath.remainder(first, key);
                    int divide2 = IntMath.divide(second, key);
                    int remainder2 = IntMath.remainder(second, key);
                    if (remainder == remainder2) {
                        int wrapIndex = IntMath.wrapIndex(divide, key);
                        int wrapIndex2 = IntMath.wrapIndex(divide2, key);
                        int multiplyAdd = IntMath.multiplyAdd(wrapIndex, remainder, key);
                        int multiplyAdd2 = IntMath.multiplyAdd(wrapIndex2, remainder2, key);
                        result[i4] = table[multiplyAdd];
                        result[i4 + 1] = table[multiplyAdd2];
                    } else if (divide == divide2) {
                        int wrapIndex3 = IntMath.wrapIndex(remainder, key);
                        int wrapIndex4 = IntMath.wrapIndex(remainder2, key);
                        int multiplyAdd3 = IntMath.multiplyAdd(divide, wrapIndex3, key);
                        int multiplyAdd4 = IntMath.multiplyAdd(divide2, wrapIndex4, key);
                        result[i4] = table[multiplyAdd3];
                        result[i4 + 1] = table[multiplyAdd4];
                    } else {
                        int multiplyAdd5 = IntMath.multiplyAdd(divide, remainder2, key);
                        int multiplyAdd6 = IntMath.multiplyAdd(divide2, remainder, key);
                        result[i4] = table[multiplyAdd5];
                        result[i4 + 1] = table[multiplyAdd6];
                    }
                }
            }
        }
        String decoded = new String(result);
        int i5 = sequenceB + 15;
        sequenceA = i5 % 128;
        return decoded;
    }
}
