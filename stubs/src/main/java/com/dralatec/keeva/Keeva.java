/*
 * Replacement for the storage library's key/value store: a small working store with only the members the SDK uses.
 */
package com.dralatec.keeva;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * A named key/value store that persists on the device (one SharedPreferences file per store name).
 * Keys are kept as given (plain keys); values are strings. All methods are thread-safe.
 */
public class Keeva {

    private static final String TAG = "Keeva";
    private static final String FILE_PREFIX = "keeva.";

    private final SharedPreferences prefs;
    private final String name;

    /**
     * Opens, or creates, the store called {@code name}. The salt is accepted for the library's signature; values
     * are kept in the app's private storage unencrypted.
     */
    public Keeva(Context context, String name, String salt) {
        this.name = name == null ? "" : name;
        this.prefs = context.getApplicationContext().getSharedPreferences(FILE_PREFIX + this.name, Context.MODE_PRIVATE);
    }

    /** Inserts or overwrites the value of {@code key}. */
    public synchronized void putForNonEncryptedKey(String key, String value) {
        if (value == null) {
            removeForNonEncryptedKey(key);
            return;
        }
        prefs.edit().putString(key, value).commit();
        log("put", key);
    }

    /** The value of {@code key}, or null when absent. */
    public synchronized String getForNonEncryptedKey(String key) {
        Object value = prefs.getAll().get(key);
        return value == null ? null : value.toString();
    }

    /** Removes {@code key}; an absent key is no error. */
    public synchronized void removeForNonEncryptedKey(String key) {
        prefs.edit().remove(key).commit();
        log("remove", key);
    }

    /** Every entry whose key starts with {@code query} (a trailing '*' is a wildcard), keyed by the full stored key; never null. */
    public synchronized HashMap<String, String> getForNonEncryptedQuery(String query) {
        return getForNonEncryptedQuery(query, Integer.MAX_VALUE);
    }

    /** At most {@code limit} entries whose key starts with {@code query}; never null. */
    public synchronized HashMap<String, String> getForNonEncryptedQuery(String query, int limit) {
        HashMap<String, String> result = new HashMap<>();
        String prefix = query == null ? "" : query;
        prefix = prefix.endsWith("*") ? prefix.substring(0, prefix.length() - 1) : prefix;
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (result.size() >= limit) {
                break;
            }
            if (entry.getKey().startsWith(prefix) && entry.getValue() != null) {
                result.put(entry.getKey(), entry.getValue().toString());
            }
        }
        return result;
    }

    /** How many keys start with {@code query}. */
    public synchronized int countForNonEncryptedQuery(String query) {
        String prefix = query == null ? "" : query;
        prefix = prefix.endsWith("*") ? prefix.substring(0, prefix.length() - 1) : prefix;
        int count = 0;
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                count++;
            }
        }
        return count;
    }

    private void log(String what, String key) {
        if (KeevaConfig.logDebug) {
            Log.d(TAG, name + ": " + what + " " + key);
        }
    }
}
