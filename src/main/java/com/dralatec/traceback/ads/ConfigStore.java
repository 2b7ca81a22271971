package com.dralatec.traceback.ads;

import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConfigStore {
    // Integrity counters: counterA always stays even, counterB always stays odd.
    private static int counterA = 0;
    private static int counterB = 1;
    private static char[] charTable = {};
    private static long decodeKey = 3592367662428687944L;
    private final List<String> defaultKeys = Arrays.asList(new String[]{decode('\u0000', 0, 20).intern(), decode('\u0000', 20, 15).intern(), ""});
    private final int limit = 7;
    private final List<String> items = new ArrayList();
    private final int retryLimit = 2;
    private JSONObject data = new JSONObject();

    final void load(RemoteValueLoader remoteValueLoader, final Runnable onDone) {
        final ConfigStore self = this;
        String savedValue = remoteValueLoader.requestValue(decode('\uce62', 35, 9).intern(), decode('\u0000', 44, 3).intern(), new OnValueReceivedListener() {
            @Override
            public final void onValueReceived(String key, String value) {
                ConfigStore.counterB = (ConfigStore.counterA + 115) % 128;
                if (!TextUtils.isEmpty(value)) {
                    try {
                        self.data = new JSONObject(value);
                        ConfigStore.counterA = (ConfigStore.counterB + 73) % 128;
                    } catch (JSONException e) {
                        // Unparsable value: keep the current configuration.
                    }
                }
                onDone.run();
            }
        });
        if (!TextUtils.isEmpty(savedValue)) {
            try {
                this.data = new JSONObject(savedValue);
                counterA = (counterB + 33) % 128;
                int i = counterA;
                switch (i % 2 != 0 ? '\'' : '\t') {
                    case '\t':
                        break;
                }
            } catch (JSONException e) {
                // Unparsable saved value: keep the current configuration.
            }
        }
    }

    final List<String> getKeys() {
        counterB = (counterA + 25) % 128;
        List<String> optStringList = JsonUtils.optStringList(this.data, decode('\u0000', 47, 3).intern(), this.defaultKeys);
        counterA = (counterB + 53) % 128;
        return optStringList;
    }

    final int getLimit() {
        int i;
        counterB = (counterA + 119) % 128;
        i = this.data.optInt(decode('\u9c95', 50, 4).intern(), this.limit);
        counterB = (counterA + 125) % 128;
        return i;
    }

    final List<String> getItems() {
        counterB = (counterA + 111) % 128;
        List<String> optStringList = JsonUtils.optStringList(this.data, decode('\u0b57', 54, 3).intern(), this.items);
        counterB = (counterA + 3) % 128;
        return optStringList;
    }

    final int getRetryLimit() {
        int i;
        counterB = (counterA + 13) % 128;
        i = this.data.optInt(decode('\u0000', 57, 4).intern(), this.retryLimit);
        return i;
    }

    public final List<String> getExtras() {
        List<String> optStringList = JsonUtils.optStringList(this.data, decode('\u936f', 61, 3).intern(), new ArrayList());
        counterA = (counterB + 95) % 128;
        return optStringList;
    }

    public final List<String> getTags() {
        List<String> optStringList = JsonUtils.optStringList(this.data, decode('\u0000', 64, 3).intern(), new ArrayList());
        counterA = (counterB + 83) % 128;
        return optStringList;
    }

    public final JSONObject getSection() {
        counterB = (counterA + 75) % 128;
        JSONObject section;
        section = this.data.optJSONObject(decode('\u0000', 67, 6).intern());
        if (section == null) {
            section = new JSONObject();
        }
        counterB = (counterA + 31) % 128;
        return section;
    }

    // Decodes a string of the given length starting at offset in the character table.
    private static String decode(char key, int offset, int length) {
        if (charTable.length == 0) return "";
        int index = 0;
        counterB = (counterA + 15) % 128;
        char[] chars = new char[length];
        counterB = (counterA + 85) % 128;
        while (index < length) {
            counterB = (counterA + 35) % 128;
            chars[index] = (char) (int) (charTable[offset + index] ^ index * decodeKey ^ key);
            index++;
        }
        return new String(chars);
    }
}
