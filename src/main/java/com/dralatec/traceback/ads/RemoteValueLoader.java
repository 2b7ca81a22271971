/*
 * Builds cache and request keys from a key and parameter strings and returns whatever the store
 * already holds for that key. A ValueLoadCallback is queued on the session to refresh the value in
 * the background. Until flushPending is called, these queued requests wait in a list. After that,
 * new requests go straight to the session. Fresh values come back later through the listener, not
 * through the return value.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.text.TextUtils;

import com.dralatec.traceback.OnValueReceivedListener;
import com.dralatec.traceback.SafeRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns locally stored values and refreshes them from the server in the background.
 */
public final class RemoteValueLoader {
    /**
     * Guarded by this object's lock together with pendingTasks. It changes from false to true
     * only, inside flushPending.
     */
    private boolean ready = false;
    private List<Runnable> pendingTasks = new ArrayList<>();

    SessionManager requestQueue;
    AsyncStore store;
    CacheManager connection;
    /**
     * Shared state written by CacheResultCallback. finished makes the first expiry result stick
     * for the loader's whole life, across all keys.
     */
    boolean connected = false;
    boolean finished = false;

    private String keyPrefix;

    public RemoteValueLoader(Context context, SessionManager requestQueue,
                             CacheManager connection, String keyPrefix) {
        // The store is named by two decoded strings. Both are fixed, so every instance opens the
        // same store.
        this.requestQueue = requestQueue;
        this.store = new AsyncStore(
                context,
                decodeString(0, (char) 0xb750, 24).intern(),
                decodeString(24, (char) 0x6b82, 17).intern()
        );
        this.connection = connection;
        this.keyPrefix = keyPrefix;
    }

    private synchronized String getKeyPrefix() {
        return keyPrefix;
    }

    /**
     * Copies and clears the list while holding the lock, then runs the tasks after releasing it,
     * so no task runs under this monitor. A second call finds the list empty and runs nothing.
     */
    public final void flushPending() {
        List<Runnable> tasks;
        synchronized (this) {
            ready = true;
            tasks = new ArrayList<>(pendingTasks);
            pendingTasks.clear();
        }
        for (Runnable task : tasks) {
            task.run();
        }
    }

    /**
     * getValue, fetchValue and requestValue differ only in the two decoded parameter strings they
     * pass on.
     */
    public final String getValue(String key, String defaultValue, OnValueReceivedListener listener) {
        return requestFromServer(key,
                decodeString(41, (char) 0, 2).intern(),
                defaultValue,
                decodeString(43, (char) 0, 6).intern(),
                listener);
    }

    public final String fetchValue(String key, String defaultValue, OnValueReceivedListener listener) {
        return requestFromServer(key,
                decodeString(49, (char) 0, 2).intern(),
                defaultValue,
                decodeString(43, (char) 0, 6).intern(),
                listener);
    }

    public final String requestValue(String key, String defaultValue, OnValueReceivedListener listener) {
        return requestFromServer(key,
                decodeString(51, (char) 0, 4).intern(),
                defaultValue,
                decodeString(55, (char) 0, 8).intern(),
                listener);
    }

    public final SessionManager getRequestQueue() {
        return requestQueue;
    }

    private String requestFromServer(String key, String param1, String defaultValue,
                                     String param2, OnValueReceivedListener listener) {
        // An empty key or default value returns null and schedules nothing.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(defaultValue)) {
            return null;
        }
        // Joins key, param1, defaultValue and param2 with decoded separators. The separator at
        // offset 72 also joins the prefix in enqueueFetch.
        String suffix = decodeString(63, (char) 0, 9).intern()
                + key
                + decodeString(72, (char) 0x9565, 1).intern()
                + param1
                + decodeString(73, (char) 0x6772, 5).intern()
                + defaultValue
                + decodeString(78, (char) 0, 1).intern()
                + param2;

        return enqueueFetch(suffix, listener);
    }

    private String enqueueFetch(String fetchKey, OnValueReceivedListener listener) {
        boolean scheduledImmediately = true;
        // fullKey is the key prefix, the separator and fetchKey. cacheKey swaps every separator
        // inside fetchKey for the offset-78 string, so the cache key never contains that
        // separator.
        String fullKey = getKeyPrefix() + decodeString(72, (char) 0x9565, 1).intern() + fetchKey;
        String cacheKey = fetchKey.replace(
                decodeString(72, (char) 0x9565, 1).intern(),
                decodeString(78, (char) 0, 1).intern()
        );

        // The ready check and the append share the lock with flushPending. Without it, a task
        // could be added after the flush had drained the list and would never run.
        synchronized (this) {
            if (!ready) {
                scheduledImmediately = false;
                pendingTasks.add(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        requestQueue.addListener(
                                new ValueLoadCallback(RemoteValueLoader.this, cacheKey, fullKey, listener),
                                false
                        );
                    }
                });
            }
        }
        // Ready case: registers outside the lock, like the tasks that flushPending runs.
        if (scheduledImmediately) {
            requestQueue.addListener(
                    new ValueLoadCallback(RemoteValueLoader.this, cacheKey, fullKey, listener),
                    false
            );
        }
        // Returns right away with the stored value. It does not wait for the refresh it just
        // queued.
        return store.getPlain(cacheKey);
    }

    // Decodes an obfuscated string from the character table.
    private static String decodeString(int start, char scrambleKey, int length) {
        if (decodeTable.length == 0) return "";
        char[] result = new char[length];
        // Each output char is the table char XORed with i * decodeKey and with scrambleKey, cut to
        // 16 bits. A key of 0 leaves only the index term.
        for (int i = 0; i < length; i++) {
            result[i] = (char) (decodeTable[start + i] ^ i * decodeKey ^ scrambleKey);
        }
        return new String(result);
    }

    private static char[] decodeTable;
    private static long decodeKey;

    static {
        // Must run before appTag is decoded, because decodeString reads decodeTable and decodeKey.
        initDecodeTables();
        appTag = decodeString(79, (char) 0, 70).intern();
    }

    /**
     * Declared after the static block but with no initializer, so the value set there stands.
     * ValueFetchTask passes it as the key argument to Clock.decryptAes.
     */
    static String appTag;

    static void initDecodeTables() {
        decodeTable = new char[]{};
        decodeKey = -6338499654986909323L;
    }
}
