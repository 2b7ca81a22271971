/*
 * Keeps JSON entries per package in an AsyncStore, each under a key built by prefixKey and stamped
 * with an expiry 30 days after the caller's timestamp. loadAll fetches every prefixed entry
 * asynchronously and passes the package names through AppPackageHelper.filterInstalledPackages.
 * For each name it gets back, it rewrites a time field from the package's first-install time or
 * the current time, and requests removal of that entry. It then removes expired keys and hands the
 * results to the callback. updateTimestamp reads one entry and saves it back changed. All key
 * strings come from decode helpers reading static tables that the static initializer sets up.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an expiring key-value storage that stores JSON entries.
 * Each stored object expires in 30 days
 */
public final class ExpiringCache {
    /**
     * 30 days is 2,592,000,000 ms, so an entry stamped at T gets expiry T + 2,592,000,000.
     */
    private static final long expiryMillis = TimeUnit.DAYS.toMillis(30);

    AsyncStore store;
    AppPackageHelper packageHelper;

    /**
     * The store's two constructor strings are consecutive slices of keyChars, covering offsets
     * 0-29 and 30-58.
     */
    public ExpiringCache(Context context) {
        packageHelper = new AppPackageHelper(context);
        store = new AsyncStore(context,
                decode('\0', 0, 30).intern(),
                decode('\ucb07', 30, 29).intern());
    }

    public AppPackageHelper getPackageHelper() {
        return packageHelper;
    }

    public interface Callback {
        void onLoaded(Map<String, JSONObject> values);
    }

    /**
     * Puts an arbitrary JSONObject into the storage.
     *
     * @param packageName an identifier to store the object inside the storage file
     * @param data put object data
     */
    public void putEntry(String packageName, long timestamp, JSONObject data) {
        // Fields are added to the object returned by JsonUtils.copyJsonObject, not to data itself.
        JSONObject json = JsonUtils.copyJsonObject(data, true);

        try {
            // The expiry key uses the same decode arguments as getExpiredKeys, which compares this
            // value against the current time.
            json.put(decode('\u90f9', 59, 9).intern(), timestamp + expiryMillis);
            json.put(decode('\0', 68, 3).intern(), timestamp);
            json.put(decode('\0', 71, 4).intern(), false);
        } catch (JSONException e) {
            // After a JSONException the error is logged and the entry is still saved with whatever
            // fields were already added.
            LogUtils.LogError(decode('\u28c2', 75, 24).intern(), decode('\uf55a', 99, 38).intern() + e.getLocalizedMessage());
        }

        // Storing under prefixKey lets loadAll's prefix query find this entry.
        store.putPlain(prefixKey(packageName), json.toString());
    }

    public void loadAll(final Callback callback) {
        final String separator = decode('\0', 137, 1).intern();
        // The query prefix is prefixKey applied to one decoded character.
        final String cachePrefix = prefixKey(separator);

        store.getAllAsync(cachePrefix, new AsyncStore.MapCallback() {
            @Override
            public void onResult(final HashMap<String, String> map) {
                final Map<String, JSONObject> result = new HashMap<String, JSONObject>();
                //get the list of packages to filter
                List<String> packageNames = new ArrayList<String>();
                for (String k : map.keySet()) {
                    // This length matches the prefix that prefixKey prepends, so the substring
                    // yields the package name; every returned key is assumed to start with that
                    // prefix.
                    int prefixLen = decode('\0', 188, 19).intern().length();
                    packageNames.add(k.substring(prefixLen));
                }

                packageHelper.filterInstalledPackages(packageNames, new AppPackageHelper.PackageNamesCallback() {
                    @Override
                    public void onPackageNamesReady(List<String> list) {
                        for (String packageName : list) {
                            final String packagePrefixKey = prefixKey(packageName);
                            String entryContent = map.get(packagePrefixKey);
                            // Example: a read value of 5,000,000,000 and an install time of
                            // 6,000,000,000 give 6,000,000,000 − (5,000,000,000 − 2,592,000,000) =
                            // 3,592,000,000.
                            final long firstInstallTime = getPackageHelper().getFirstInstallTime(packageName);
                            try {
                                JSONObject entryJson = new JSONObject(entryContent);

                                if (firstInstallTime > 0) {
                                    // derive the entry's time from the known install time
                                    entryJson.put(decodeLoadKey("").intern(), firstInstallTime - (entryJson.getLong(decodeLoadKey("").intern()) - expiryMillis));
                                } else {
                                    // no install time yet, derive the entry's time from the current time
                                    entryJson.put(decodeLoadKey("").intern(), System.currentTimeMillis() - (entryJson.getLong(decodeLoadKey("").intern()) - expiryMillis));
                                }

                                // getFirstInstallTime is called a second time here, and its result
                                // is written into the entry.
                                entryJson.put(decodeLoadKey("").intern(), getPackageHelper().getFirstInstallTime(packageName));

                                result.put(packageName, entryJson);
                            } catch (JSONException e) {
                                // An unparseable entry is logged and left out of result, but its
                                // removal is still requested below.
                                LogUtils.LogError(decodeLoadKey("").intern(), decodeLoadKey("").intern() + e.getLocalizedMessage());
                            }

                            // remove the package from the cache after read/move operation was complete
                            store.removePlainAsync(packagePrefixKey);
                        }

                        // remove all the expired cache entries
                        List<String> toRemove = getExpiredKeys(map);
                        // Expiry is checked over the whole fetched map, including keys already
                        // queued for removal and packages the filter dropped, so a key may be
                        // removed twice.
                        for (String keyToRemove : toRemove) {
                            store.removePlainAsync(keyToRemove);
                        }


                        // Removals are only requested asynchronously, so they may not have
                        // finished when the callback runs.
                        callback.onLoaded(result);
                    }
                });
            }
        });
    }

    /**
     * org.json optLong returns 0 for a missing or non-numeric field, so such entries count as
     * expired. For example, expiry 1,000 with the current time at 2,000 adds the key. Unparseable
     * values are logged and kept.
     */
    static List<String> getExpiredKeys(Map<String, String> map) {
        List<String> result = new ArrayList<String>();
        for (String key : map.keySet()) {
            String value = map.get(key);
            try {
                JSONObject adJson = new JSONObject(value);
                long expiration = adJson.optLong(decode('\u90f9', 59, 9).intern());

                if (System.currentTimeMillis() > expiration) {
                    // the entry has expired, collect its key
                    result.add(key);
                }
            } catch (JSONException e) {
                LogUtils.LogError(decode('\u28c2', 75, 24).intern(), decode('\u542b', 138, 50).intern() + e.getLocalizedMessage());
            }
        }

        return result;
    }

    /**
     * Writes a new timestamp into an application's cache entry and removes one of its fields.
     *
     * @param packageName Update the timestamp of an application's cache entry
     * @param timestamp   Updated application's timestamp
     */
    public void updateTimestamp(final String packageName, final long timestamp) {
        final String prefixKey = prefixKey(packageName);
        store.getPlainAsync(prefixKey, new AsyncStore.StringCallback() {
            @Override
            public void onResult(String result) {
                // When no entry exists, nothing is written.
                if (result != null) {
                    try {
                        JSONObject obj = new JSONObject(result);

                        // The timestamp is written before the field removal, and the entry is
                        // saved only if both steps succeed.
                        obj.put(decodeUpdateKey("").intern(), timestamp);
                        obj.remove(decodeUpdateKey("").intern());

                        // resave this entry with the updated value
                        store.putPlainAsync(prefixKey, obj.toString());
                    } catch (JSONException e) {
                        // nothing to do here, if this blows up the timestamp update is lost
                    }
                }
            }
        });
    }

    /**
     * loadAll strips exactly this prefix's length, so the two must use the same decode arguments.
     */
    public static String prefixKey(String packageName) {
        return decode('\0', 188, 19).intern() + packageName;
    }

    static {
        // keySeed and keyChars are declared below without initializers, so the values set by
        // initConstants here are kept. An initializer on either field would overwrite them.
        initConstants();
    }
    private static long keySeed;
    private static char[] keyChars;

    private static char pairKey0 = '\u2606';
    private static char pairKey1 = '\u7597';
    private static char pairKey2 = '\u1cbe';
    private static char pairKey3 = '\uae26';

    private static long updateKeySeed = 7483278981097716194L;

    /**
     * Output char i is keyChars[start + i] XOR (i × keySeed) XOR salt, cut to 16 bits, so at i = 0
     * only salt applies. A non-empty table must hold start + len chars.
     */
    static String decode(char salt, int start, int len) {
        if (keyChars.length == 0) return "";
        char[] result = new char[len];
        for (int i = 0; i < len; i++) {
            result[i] = (char) ((keyChars[start + i] ^ i * keySeed) ^ salt);
        }
        return new String(result);
    }

    /**
     * Chars are decrypted two at a time with BlockCipher.decrypt16 and the four pairKey chars, so
     * the input length must be even. The first decrypted char gives the output length.
     */
    private static String decodeLoadKey(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 0) return "";
        char[] result = new char[chars.length];
        char[] pair = new char[2];
        for (int i = 0; i < chars.length; i += 2) {
            pair[0] = chars[i];
            pair[1] = chars[i + 1];
            BlockCipher.decrypt16(pair, pairKey0, pairKey1, pairKey2, pairKey3);
            result[i] = pair[0];
            result[i + 1] = pair[1];
        }
        // the first decrypted char holds the length of the string
        return new String(result, 1, result[0]);
    }

    /**
     * The first char is the salt. Each later char i is XORed with i × salt and with updateKeySeed,
     * so the output is one char shorter than the input.
     */
    private static String decodeUpdateKey(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 0) return "";
        char salt = chars[0];
        char[] result = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            result[i - 1] = (char) (chars[i] ^ i * salt ^ updateKeySeed);
        }
        return new String(result);
    }

    /**
     * decode reads both of these values, so this must run before the first decode call.
     */
    static void initConstants() {
        keyChars = new char[]{};
        keySeed = -8665726404492336973L;
    }
}
