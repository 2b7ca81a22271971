package com.dralatec.traceback.ads;

import com.dralatec.traceback.IAdListener;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdListenerBase<K, T> implements IAdListener<K, T> {
    // Shared state stepped on every call.
    private static int counter = 1;
    private static char[] key = {};
    private static long keySeed = -1383563440342166129L;
    private static int sequence = 0;
    private IAdListener<K, T> listener;
    private IAdListener<K, T> defaultListener = new IAdListener<K, T>() {
        @Override
        public final void onAdDisplayed(JSONObject extra, K self, T sender) {
        }

        @Override
        public final void onAdDisplayedExtra(JSONObject extra, K self, T sender) {
        }

        @Override
        public final void onAdClickedFromJs(JSONObject extra, K self, Object arg1, T sender) {
        }

        @Override
        public final void onAdClicked(JSONObject extra, K self, Object arg1, T sender) {
        }

        @Override
        public final void onAdClosed(JSONObject extra, K self, T sender) {
        }

        @Override
        public final void onViewAttached(JSONObject extra, K self, T sender) {
        }

        @Override
        public final void onWebChromeClientEvent(JSONObject extra, K self, Object arg1, T sender) {
        }

        @Override
        public final void onCustomEvent(JSONObject extra, K self, T sender) {
        }
    };

    // Decodes a string from the key table.
    private static String decode(char mask, int offset, int length) {
        if (key.length == 0) return "";
        int entry = counter + 33;
        sequence = entry % 128;
        char[] chars = entry % 2 == 0 ? new char[length] : new char[length];
        int index = 0;
        while (true) {
            if (!(index < length)) {
                return new String(chars);
            }
            int step = sequence + 7;
            counter = step % 128;
            chars[index] = (char) (int) (key[offset + index] ^ index * keySeed ^ mask);
            index++;
        }
    }

    public final void setListener(IAdListener<K, T> listener) {
        int entry = counter + 21;
        sequence = entry % 128;
        this.listener = listener;
    }

    public AdListenerBase() {
    }

    @Override
    public void onAdDisplayed(JSONObject extra, K self, T sender) {
        int entry = counter + 67;
        sequence = entry % 128;
        JSONObject data = attachInfo(extra, sender);
        logEvent(decode('\u2514', 0, 13).intern(), data);
        if (this.listener == null) {
            this.defaultListener.onAdDisplayed(data, self, sender);
            return;
        }
        IAdListener<K, T> target = this.listener;
        int exit = sequence + 7;
        counter = exit % 128;
        target.onAdDisplayed(data, self, sender);
    }

    @Override
    public void onAdDisplayedExtra(JSONObject extra, K self, T sender) {
        IAdListener<K, T> target;
        int entry = counter + 55;
        sequence = entry % 128;
        JSONObject data = attachInfo(extra, sender);
        logEvent(decode('\u71c9', 13, 19).intern(), data);
        if (this.listener != null) {
            int branch = counter + 39;
            sequence = branch % 128;
            target = this.listener;
        } else {
            target = this.defaultListener;
        }
        target.onAdDisplayedExtra(data, self, sender);
        int exit = sequence + 41;
        counter = exit % 128;
    }

    @Override
    public void onAdClickedFromJs(JSONObject extra, K self, Object arg1, T sender) {
        IAdListener<K, T> target;
        int entry = counter + 21;
        sequence = entry % 128;
        JSONObject data = attachInfo(extra, sender);
        logEvent(decode('\u0000', 32, 11).intern(), data);
        if (this.listener != null) {
            int branch = counter + 65;
            sequence = branch % 128;
            target = this.listener;
        } else {
            target = this.defaultListener;
        }
        target.onAdClickedFromJs(data, self, arg1, sender);
    }

    @Override
    public void onAdClicked(JSONObject extra, K self, Object arg1, T sender) {
        IAdListener<K, T> target;
        int entry = counter + 103;
        sequence = entry % 128;
        JSONObject data = attachInfo(extra, sender);
        logEvent(decode('\u657c', 43, 19).intern(), data);
        if (this.listener == null) {
            target = this.defaultListener;
            int branch = counter + 53;
            sequence = branch % 128;
        } else {
            target = this.listener;
            int branch = counter + 97;
            sequence = branch % 128;
        }
        target.onAdClicked(data, self, arg1, sender);
        int exit = sequence + 49;
        counter = exit % 128;
    }

    @Override
    public void onAdClosed(JSONObject extra, K self, T sender) {
        IAdListener<K, T> target;
        JSONObject data = attachInfo(extra, sender);
        logEvent(decode('\u0000', 62, 9).intern(), data);
        if (this.listener != null) {
            target = this.listener;
            int branch = sequence + 125;
            counter = branch % 128;
        } else {
            target = this.defaultListener;
        }
        target.onAdClosed(data, self, sender);
        int exit = counter + 71;
        sequence = exit % 128;
    }

    @Override
    public void onViewAttached(JSONObject extra, K self, T sender) {
        IAdListener<K, T> target;
        JSONObject data = attachInfo(extra, sender);
        logEvent(decode('\u1ea5', 71, 14).intern(), data);
        if (this.listener == null) {
            target = this.defaultListener;
            int branch = sequence + 99;
            counter = branch % 128;
        } else {
            target = this.listener;
        }
        target.onViewAttached(data, self, sender);
        int exit = sequence + 51;
        counter = exit % 128;
    }

    @Override
    public void onWebChromeClientEvent(JSONObject extra, K self, Object arg1, T sender) {
        IAdListener<K, T> target;
        int entry = sequence + 103;
        counter = entry % 128;
        JSONObject data = attachInfo(extra, sender);
        logEvent(decode('\u0000', 75, 127).intern(), data);
        if (this.listener != null) {
            int branch = sequence + 69;
            counter = branch % 128;
            target = this.listener;
        } else {
            target = this.defaultListener;
        }
        target.onWebChromeClientEvent(data, self, arg1, sender);
        int exit = counter + 117;
        sequence = exit % 128;
    }

    @Override
    public void onCustomEvent(JSONObject extra, K self, T sender) {
        IAdListener<K, T> target;
        int entry = counter + 69;
        sequence = entry % 128;
        JSONObject data = attachInfo(extra, sender);
        logEvent(decode('\u0000', 95, 13).intern(), data);
        if (this.listener != null) {
            int branch = counter + 55;
            sequence = branch % 128;
            target = this.listener;
        } else {
            target = this.defaultListener;
        }
        target.onCustomEvent(data, self, sender);
        int exit = sequence + 97;
        counter = exit % 128;
    }

    private void logEvent(String type, JSONObject extra) {
        LogUtils.LogDebug(decode('\ua873', 108, 21).intern(),
                getClass().getName() + decode('\ufe6a', 129, 3).intern() + type, extra);
        int exit = counter + 85;
        sequence = exit % 128;
    }

    private JSONObject attachInfo(JSONObject extra, T sender) {
        try {
            if (!extra.has(JsonKeys.SESSION_KEY)) {
                int step = sequence + 3;
                counter = step % 128;
                extra.put(JsonKeys.SESSION_KEY, getSessionKey(sender));
            }
            if (!extra.has(JsonKeys.TIMESTAMP)) {
                extra.put(JsonKeys.TIMESTAMP, Clock.getTimeMillis());
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\ua873', 108, 21).intern(), decode('\u7ebb', 132, 25).intern(), e);
        }
        int exit = counter + 25;
        sequence = exit % 128;
        return extra;
    }

    protected abstract String getSessionKey(T t);
}
