/*
 * Wraps a Keeva store opened with a context, name and salt, exposing synchronous put, get, remove,
 * prefix-query and count calls on non-encrypted keys. Each async variant posts a task object to
 * one static background HandlerThread; read tasks hand their result back through
 * MainThread.runOnMainThread to a callback. Because every instance shares that single Handler,
 * posted operations run one at a time in posting order, so a read posted after a write sees it.
 * Timestamped writes add a second entry under a derived key holding Clock time in milliseconds,
 * which isExpired reads back.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.dralatec.keeva.Keeva;
import com.dralatec.keeva.KeevaConfig;
import com.dralatec.traceback.LogUtils;

import java.util.HashMap;

public final class AsyncStore {

    private Keeva store;

    private static Handler worker;

    /**
     * Lazily creates the shared worker on the first call; the class-level lock keeps two racing
     * first callers from starting two threads. The thread is never quit, so it lives as long as
     * the process.
     */
    public static synchronized Handler getHandler() {
        if (worker == null) {
            HandlerThread thread = new HandlerThread(decodeText(null, null, 127, "").intern());
            thread.start();
            worker = new Handler(thread.getLooper());
        }

        return worker;
    }

    public interface BooleanCallback {
        void onResult(boolean result);
    }

    public interface StringCallback {
        void onResult(String result);
    }

    public interface MapCallback {
        void onResult(HashMap<String, String> result);
    }

    public interface Callback {
        void onDone();
    }

    public AsyncStore(Context ctx, String name, String salt) {
        // With |= the flag can only be switched on here: once any instance sees LogUtils.logDebug
        // true, KeevaConfig keeps debug logging even if a later construction sees false.
        KeevaConfig.logDebug |= LogUtils.logDebug;
        store = new Keeva(ctx, name, salt);
    }

    public void putPlain(String key, String value) {
        store.putForNonEncryptedKey(key, value);
    }

    /**
     * Returns at once without a completion callback; ordering on the single worker queue is the
     * only guarantee that a later async read observes this write.
     */
    public void putPlainAsync(String key, String value) {
        getHandler().post(new PutPlainTask(this, key, value));
    }

    public String getPlain(String key) {
        return store.getForNonEncryptedKey(key);
    }

    public void getPlainAsync(String key, StringCallback cb) {
        getHandler().post(new GetPlainTask(this, key, cb));
    }

    public void removePlain(String key) {
        store.removeForNonEncryptedKey(key);
    }

    public void removePlainAsync(String key) {
        getHandler().post(new RemovePlainTask(this, key));
    }

    public HashMap<String, String> getAll(String keyPrefix) {
        return store.getForNonEncryptedQuery(keyPrefix);
    }

    public void getAllAsync(String keyPrefix, MapCallback cb) {
        getHandler().post(new GetAllTask(this, keyPrefix, cb));
    }

    /**
     * Same prefix query as getAll, with limit passed straight to the store to cap the returned
     * entries.
     */
    public HashMap<String, String> getAllLimited(String keyPrefix, int limit) {
        return store.getForNonEncryptedQuery(keyPrefix, limit);
    }

    public int countPlain(String keyPrefix) {
        return store.countForNonEncryptedQuery(keyPrefix);
    }

    public void putWithTimestamp(String key, String value) {
        // Two separate writes, not one atomic step; the timestamp goes under key plus the
        // decodeText suffix, the same derivation isExpired uses to find it.
        store.putForNonEncryptedKey(key, value);
        store.putForNonEncryptedKey(key + decodeText(null, null, 127, "").intern(), Long.toString(Clock.getTimeMillis()));
    }

    public void putWithTimestampAsync(String key, String value) {
        getHandler().post(new PutWithTimestampTask(this, key, value));
    }

    public boolean isExpired(String key, long maxAgeMillis) {
        String tsKey = key + decodeText(null, null, 127, "").intern();
        String tsAsString = store.getForNonEncryptedKey(tsKey);

        // A missing timestamp counts as expired
        if (tsAsString == null) {
            return true;
        }

        // Example: timestamp 1000, now 6000, maxAgeMillis 5000 gives 5000 >= 5000, so expired; the
        // same key with maxAgeMillis 5001 is still fresh. A stored text that is not a number makes
        // Long.parseLong throw NumberFormatException.
        return Clock.getTimeMillis() - Long.parseLong(tsAsString) >= maxAgeMillis;
    }

    public void isExpiredAsync(String key, long maxAgeMillis, BooleanCallback cb) {
        getHandler().post(new IsExpiredTask(this, key, maxAgeMillis, cb));
    }

    // Decodes an obfuscated string constant
    private static String decodeText(int[] shift, String source, int offset, String format) {
        if (Codepage.length == 0) return "";
        try {
            byte[] bytes = format != null ? format.getBytes("") : null;
            char[] chars = source != null ? source.toCharArray() : null;
            char[] name = Codepage;
            int seed = Seed;
            char[] result;
            if (EncodeByte) {
                int length = bytes.length;
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (name[bytes[length - 1 - i] + offset] - seed);
                }
            } else if (EncodeChar) {
                int length = chars.length;
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (name[chars[length - 1 - i] - offset] - seed);
                }
            } else {
                int length = shift.length;
                result = new char[length];
                for (int i = 0; i < length; i++) {
                    result[i] = (char) (name[shift[length - 1 - i] - offset] - seed);
                }
            }
            return new String(result);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets any checked throwable leave unchanged; the RuntimeException
        // return type only lets callers write throw rethrow(...) so the compiler sees the path
        // end.
        throw (T) thrown;
    }

    private static int Seed = 123;
    private static boolean EncodeChar = true, EncodeByte = true;
    private static char[] Codepage = {};
}
