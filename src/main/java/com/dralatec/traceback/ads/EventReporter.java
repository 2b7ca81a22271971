/*
 * Builds a three-field JSON payload from a product id, amount and currency and hands it to an
 * AdConfig under a name produced by the local string decoder. Every key, event name and log text
 * comes from decodeWithParams, which copies a slice of a static char table and transforms it in up
 * to four ordered steps. The static counters di and dia are rewritten by both methods, so they
 * share that state across calls.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReporter {
    /**
     * If putting a field or the send throws JSONException, the error is logged with a decoded tag
     * and message and the method returns early, skipping the counter update at the end.
     */
    public static void sendEvent(String productId, double amount, String currency, AdConfig adConfig) {
        JSONObject payload = new JSONObject();

        try {
            payload.put(decodeWithParams("", new int[] {  }, false).intern(), productId);
            payload.put(decodeWithParams(null, new int[] {  }, true).intern(), amount);
            payload.put(decodeWithParams("", new int[] {  }, true).intern(), currency);

            adConfig.send(decodeWithParams("", new int[] {  }, false).intern(), payload);
        } catch (JSONException e) {
            LogUtils.LogError(decodeWithParams("", new int[] {  }, false).intern(), decodeWithParams("", new int[] {  }, true).intern(), e);
            return;
        }

        di = (dia + 77) % 128;
    }
    private static int di = 0;
    private static int dia = 1;
    private static char[] null_table = {};

    // Decodes an encoded string constant from the shared table.
    private static String decodeWithParams(String source, int[] params, boolean reverse) {
        // A non-empty params array must hold at least four entries: offset and length into
        // null_table, a subtraction delta, and a rotation count; an empty array returns before any
        // table access.
        if (params.length == 0) return "";
        dia = (di + 45) % 128;
        byte[] bits = null;
        if (source != null) {
            try {
                // The source bytes serve as per-character flags, so a non-null source must yield
                // at least length bytes; an UnsupportedEncodingException is rethrown unchecked
                // through sneakyThrow.
                bits = source.getBytes("");
            } catch (UnsupportedEncodingException exp) {
                throw EventReporter.<RuntimeException>sneakyThrow(exp);
            }
        }
        else {
            bits = null;
        }
        int offset = params[0];
        int length = params[1];
        int delta = params[2];
        int array = params[3];
        char[] table = null_table;
        char kaka_table[] = new char[length];
        // An offset or length outside null_table makes System.arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(table, offset, kaka_table, 0, length);

        if (bits != null) {
            char[] heap = new char[length];
            int myInt = 0;
            char myChar = 0;
            // Each output char is twice the table char, plus one when its flag byte equals 1,
            // minus the previous output char; for example, table chars 5 and 7 with flags 1 and 0
            // give 11, then 14 - 11 = 3.
            while (true) {
                if (myInt < length) {
                    if (bits[myInt] == 1) {
                        heap[myInt] = (char) (((kaka_table[myInt] << 1) + 1) - myChar);
                    }
                    else {
                        heap[myInt] = (char) ((kaka_table[myInt] << 1) - myChar);
                    }
                    myChar = heap[myInt];
                    myInt++;
                }
                else {
                    break;
                }
            }

            kaka_table = heap;
        }

        // Rotates left by array positions, which must not exceed length; for example, "abcde" with
        // array 2 becomes "cdeab".
        if (array > 0) {
            char[] black_pencil = new char[length];
            System.arraycopy(kaka_table, 0, black_pencil, 0, length);
            System.arraycopy(black_pencil, 0, kaka_table, length - array, array);
            System.arraycopy(black_pencil, array, kaka_table, 0, length - array);
        }

        // Reversal runs after the rotation, so swapping these two steps would change the result.
        if (reverse) {
            di = (dia + 87) % 128;
            char[] new_array = new char[length];
            int counter = 0;
            while (counter < length) {
                di = (dia + 71) % 128;
                new_array[counter] = kaka_table[length - counter - 1];
                counter++;
            }

            kaka_table = new_array;
        }

        // Subtracts delta from every char, wrapping around on char underflow.
        if (delta > 0) {
            for (int funny_counter = 0; funny_counter < length; funny_counter++) {
                kaka_table[funny_counter] -= params[2];
            }
        }

        String smiley = new String(kaka_table);

        return smiley;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
