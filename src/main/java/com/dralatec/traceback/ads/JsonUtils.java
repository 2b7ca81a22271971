package com.dralatec.traceback.ads;

import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility methods for JSON-centric operations.
 *
 */
public final class JsonUtils {
    /**
     * Creates a copy of the given JsonObject.
     */
    public static JSONObject copyJsonObject(JSONObject json) {
        return copyJsonObject(json, false);
    }

    /**
     * Creates a copy of the <code>original</code> as a new JsonObject. If <code>sanitize</code> is
     * true, the excluded key is removed from the copy.
     */
    public static JSONObject copyJsonObject(JSONObject original, boolean sanitize) {
        JSONObject copy = null;
        if (original != null) {
            try {
                copy = new JSONObject(original.toString());
                if (sanitize) {
                    copy.remove(JsonKeys.EXCLUDED_KEY);
                }
            } catch (JSONException e) {
                copy = null;
            }
        }

        return (copy != null) ? copy : new JSONObject();
    }

    /**
     * Copies all the keys from the <code>source</code> to the <code>destination</code>
     * JsonObject, overwriting any keys that are already present.
     */
    public static JSONObject mergeJson(JSONObject destination, JSONObject source) {
        return copyKeys(destination, source, false);
    }

    /**
     * Copies all the keys from the <code>source</code> to the <code>destination</code>
     * JsonObject, overwriting any keys that are already present. If <code>removeExcludedKey</code>
     * is true and <code>source</code> is not null, the excluded key is removed afterwards.
     */
    public static JSONObject copyKeys(JSONObject destination, JSONObject source, boolean removeExcludedKey) {
        if (source != null) {
            Iterator<String> sourceKeys = source.keys();
            while(sourceKeys.hasNext()) {
                String key = sourceKeys.next();
                try {
                    destination.put(key, source.get(key));
                } catch (JSONException e) {
                    LogUtils.LogError(JsonUtils.decodeLiteral("",
                                    new int[]{}, false).intern(),
                            JsonUtils.decodeLiteral("",
                                    new int[]{}, true).intern(), e);
                }
            }

            if (removeExcludedKey) {
                destination.remove(JsonKeys.EXCLUDED_KEY);
            }
        }

        return destination;
    }

    /**
     * Converts a <code>JsonArray</code> instance to a list of its non-null elements.
     */
    public static <T> List<T> toList(JSONArray array) {
        List<T> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                Object obj = array.opt(i);
                if (obj != null) {
                    //noinspection unchecked
                    list.add((T) obj);
                }
            }
        }
        return list;
    }

    /**
     * Safely attempts to convert the JSON array value under the given <code>key</code> to a list
     * of strings.
     *
     * @param json The JSON object to retrieve the list from.
     * @param key The key of the list in <code>json</code>.
     * @param defaultValue The list to return if there is no array under the <code>key</code>.
     * @return A list containing all the values under the given <code>key</code>, or the
     * <code>defaultValue</code> list if there is no array under the key.
     */
    public static List<String> optStringList(JSONObject json, String key,
                                             List<String> defaultValue) {
        JSONArray array = json.optJSONArray(key);
        return (array != null) ? JsonUtils.<String>toList(array) : defaultValue;
    }

    /**
     * Recursively iterates over every string in the given <code>json</code> object, truncating each
     * string to the <code>maxLength</code> characters.
     *
     * @param json A JSON object, whose string values to truncate.
     * @param maxLength Maximum number of characters this method can allow on a string.
     */
    public static void truncateStrings(JSONObject json, int maxLength) {
        try {
            JSONArray names;
            if ((names = json.names()) != null) {
                for (int i = 0; i < names.length(); i++) {
                    String key = names.optString(i);
                    String result = truncateValue(json.opt(key), maxLength);
                    if (result != null) {
                        String value = (result.equals(""))
                                ? null
                                : result;
                        json.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.LogError(JsonUtils.decodeLiteral("",
                            new int[]{}, false).intern(),
                    JsonUtils.decodeLiteral("",
                            new int[]{}, true).intern(), e);
        }
    }

    /**
     * Takes all the elements in the <code>array</code> and truncates them to <code>maxLength</code>
     * characters, if they are strings.
     */
    private static void truncateArray(JSONArray array, int maxLength) throws JSONException {
        for(int i = 0; i < array.length(); i++) {
            String result = truncateValue(array.opt(i), maxLength);
            if (result != null) {
                array.put(i, result);
            }
        }
    }

    /**
     * Truncates all strings in an object. If <code>object</code> is a JSONObject, passes it to the
     * <code>truncateStrings()</code>, if it is a JSONArray, passes it to
     * <code>truncateArray()</code>, and if it is a string, it is truncated to
     * <code>maxLength</code> characters.
     *
     * @param object The value to truncate.
     * @return If <code>object</code> is a string, the truncated string. Otherwise, NULL is
     * returned.
     * @throws JSONException If a value could not be written back.
     */
    private static String truncateValue(Object object, int maxLength) throws JSONException {
        if (object instanceof JSONObject) {
            truncateStrings((JSONObject) object, maxLength);
        } else if (object instanceof JSONArray) {
            truncateArray((JSONArray) object, maxLength);
        } else if (object instanceof String) {
            String stringValue = (String) object;
            if (stringValue.length() > maxLength) {
                return stringValue.substring(0, maxLength) + JsonUtils.decodeLiteral("",
                        new int[]{}, false).intern();
            }
            return stringValue;
        }

        return null;
    }

    /**
     * Converts a <code>JsonObject</code> instance to a map of its keys to their string values.
     */
    public static Map<String, String> toStringMap(final JSONObject json) {
        Map<String, String> map = new HashMap();
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            return null;
        }

        return map;
    }

    /**
     * Creates a JSON object representing the start point and the end point in a string of text. If
     * the value passed to the <code>start</code> parameter is less than 0, that will indicate a default
     * range.
     */
    public static JSONObject createRangeJson(int startLineIndex, int endLineIndex, long start, long end) {
        JSONObject range = new JSONObject();
        if (start < 0) {
            try {
                range.put(JsonUtils.decodeLiteral("",
                                new int[]{}, true).intern(),
                        -1);
                range.put(JsonUtils.decodeLiteral("",
                                new int[]{}, true).intern(),
                        -1);
                range.put(JsonUtils.decodeLiteral("",
                                new int[]{}, false).intern(),
                        -1);
                range.put(JsonUtils.decodeLiteral("",
                                new int[]{}, false).intern(),
                        -1);
            } catch (JSONException e) {
                LogUtils.LogError(JsonUtils.decodeLiteral("",
                                new int[]{}, false).intern(),
                        JsonUtils.decodeLiteral("",
                                new int[]{}, false).intern(), e);
                return range;
            }
        } else {
            try {
                range.put(JsonUtils.decodeLiteral("",
                                new int[]{}, true).intern(),
                        startLineIndex);
                range.put(JsonUtils.decodeLiteral("",
                                new int[]{}, true).intern(),
                        endLineIndex);
                range.put(JsonUtils.decodeLiteral("",
                                new int[]{}, false).intern(),
                        start);
                range.put(JsonUtils.decodeLiteral("",
                                new int[]{}, false).intern(),
                        end);
            } catch (JSONException e) {
                LogUtils.LogError(JsonUtils.decodeLiteral("",
                                new int[]{}, false).intern(),
                        JsonUtils.decodeLiteral("",
                                new int[]{}, false).intern(), e);
            }
        }

        return range;
    }

    /**
     * Tests the <code>original</code> string for matches using any patterns or wildcards
     * specified in the <code>filter</code> array.
     *
     * @param original The string to test matches against.
     * @param filter A list of wildcards to test the <code>source</code> string with.
     * @return True if the <code>filter</code> contains a wildcard pattern to match the
     * <code>source</code> string.
     */
    public static boolean matchesAny(String original, JSONArray filter) {
        if (original != null && filter != null) {
            for (int i = 0; i < filter.length(); i++) {
                if (original.matches(filter.optString(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Finds the first key in the filter list which exists in the target <code>source</code> JSON
     * object, if any.
     *
     * @param source A JSON object, whose keys to search.
     * @param keys An array of keys to find in the <code>source</code>.
     *
     * @return The first key which is found in the <code>source</code> JSON object; null if none of
     * the keys were found.
     */
    public static String findFirstKey(JSONObject source, JSONArray keys) {
        if (source != null && keys != null) {
            for (int i = 0; i < keys.length(); i++) {
                final String key = keys.optString(i);
                if (source.has(key)) {
                    return key;
                }
            }
        }

        return null;
    }

    private static char[] charTable = {};

    // Decodes an obfuscated string literal from the character table.
    private static String decodeLiteral(String str, int[] key, boolean unsafe) {
        if (charTable.length == 0) return "";
        try {
            char[] chars = charTable;
            byte[] bytes = str == null ? null : str.getBytes("");
            int dataPos = key[0];
            int dataLen = key[1];
            int offset = key[2];
            int rotate = key[3];

            char[] realKey = new char[dataLen];
            System.arraycopy(chars, dataPos, realKey, 0, dataLen);

            char[] decoded;
            if (bytes == null) {
                decoded = realKey;
            } else {
                int pos = 0;
                char last = 0;
                decoded = new char[dataLen];
                while (pos < dataLen) {
                    decoded[pos] = bytes[pos] == 1
                            ? (char) ((realKey[pos] << 1) + 1 - last)
                            : (char) ((realKey[pos] << 1) - last);
                    last = decoded[pos];
                    pos++;
                }
            }

            if (rotate > 0) {
                char[] temp = new char[dataLen];
                System.arraycopy(decoded, 0, temp, 0, dataLen);
                System.arraycopy(temp, 0, decoded, dataLen - rotate, rotate);
                System.arraycopy(temp, rotate, decoded, 0, dataLen - rotate);
            }

            if (unsafe) {
                char[] temp = new char[dataLen];
                for (int i = 0; i < dataLen; i++) {
                    temp[i] = decoded[dataLen - i - 1];
                }
                decoded = temp;
            }

            if (offset > 0) {
                for (int i = 0; i < dataLen; i++) {
                    decoded[i] -= key[2];
                }
            }

            return new String(decoded);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
