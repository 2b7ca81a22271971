/*
 * Returns a string read from the app's private SharedPreferences and keeps it in static fields. On
 * the first call it tries to load a class by name, stores a key string in cachedKey depending on
 * whether that worked, and reads preferences only when cachedKey matches the expected string.
 * Every name it uses comes from unXOR, which maps bytes through the table set up by the static
 * initializer.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

public final class StoredValueReader {
    private static boolean useAlternate;
    private static char[] charTable;
    private static boolean useDirect;
    private static int keyShift;
    private static String cachedValue;
    private static String cachedKey;

    static {
        initTables();
        cachedValue = null;
        cachedKey = null;
    }

    public static String getStoredValue(Context context) {
        if (cachedValue != null) {
            return cachedValue;
        }
        // cachedKey stays set even when the read returns null, so later calls skip the class check
        // but query preferences again until a value is found.
        if (cachedKey == null) {
            try {
                Class.forName(unXOR(null, null, 127, "").intern());
                cachedKey = unXOR(null, null, 127, "").intern();
            } catch (Throwable ignore) {
                cachedKey = unXOR(null, null, 127, "").intern();
            }
        }

        if (cachedKey.equals(unXOR(null, null, 127, "").intern())) {
            cachedValue = context.getSharedPreferences(unXOR(null, null, 41, "").intern(), Context.MODE_PRIVATE)
                    .getString(unXOR(null, null, 72, "").intern(), null);
        }

        return cachedValue;
    }

    static void initTables() {
        // These private fields are written only here; because useAlternate is true, unXOR takes
        // its first branch.
        keyShift = 24;
        charTable = new char[]{};
        useDirect = true;
        useAlternate = true;
    }

    private static String unXOR(int[] data, String key, int offset, String encoded)
    {
        if ("".equals(encoded)) return "";
        try {
            byte[] bytes = encoded != null ? encoded.getBytes("") : null;
            char[] keyChars = key != null ? key.toCharArray() : null;
            char[] resultData = charTable;
            int cs = keyShift;

            String result = null;
            if (useAlternate) {
                char[] final_data = new char[bytes.length];
                for (int i = 0; i < final_data.length; i++) {
                    // Bytes are read from last to first, and offset moves signed byte values into
                    // the table's range: byte -100 with offset 127 reads charTable[27], then
                    // keyShift 24 is subtracted from that char.
                    final_data[i] = (char) (resultData[bytes[bytes.length - 1 - i] + offset] - cs);
                }

                result = new String(final_data);

            } else if (useDirect) {
                char[] final_key = new char[keyChars.length];
                for (int i = 0; i < final_key.length; i++) {
                    final_key[i] = (char) (resultData[keyChars[keyChars.length - 1 - i] - offset] - cs);
                }
                result = new String(final_key);
            } else {
                char[] final_key = new char[data.length];
                for (int i = 0; i < final_key.length; i++) {
                    final_key[i] = (char) (resultData[data[data.length - 1 - i] - offset] - cs);
                }

                result = new String(final_key);
            }

            return result;
        } catch (Throwable thrown) {
            // Any failure, such as an index outside charTable, is rethrown without being wrapped.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so checked throwables pass through with no throws clause; the
        // RuntimeException return type lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
