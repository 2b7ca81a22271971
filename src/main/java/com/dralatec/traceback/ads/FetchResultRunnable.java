/*
 * Reports a failed fetch on the main thread. The fetch task posts it when the provider returns no
 * response, and safeRun passes that response to the listener's onError with a message ending in a
 * status code. decodeText builds the message text from the static character table.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.SafeRunnable;

import java.io.UnsupportedEncodingException;

/**
 * Reports a missing result to the listener as an error.
 */
final class FetchResultRunnable extends SafeRunnable {
    private static int sequenceA = 0;
    private static int sequenceB = 1;
    private static char[] table = {};

    private CacheFetchTask outer;
    private HttpResponse response;
    private HttpListener listener;

    FetchResultRunnable(CacheFetchTask outerRef, HttpResponse response, HttpListener listener) {
        this.outer = outerRef;
        this.response = response;
        this.listener = listener;
    }

    @Override
    public final void safeRun() throws Exception {
        int status;
        int i = sequenceA + 49;
        sequenceB = i % 128;
        if (this.response != null) {
            status = this.response.getMeta().getCode();
        } else {
            // -1 is reported when there is no response, which is the case on the fetch task's only
            // path to this runnable.
            status = -1;
        }
        this.listener.onError(this.response, decodeText("", new int[]{}, false).intern() + status);
        int i2 = sequenceA + 93;
        sequenceB = i2 % 128;
    }

    private static String decodeText(String text, int[] params, boolean reverse) throws UnsupportedEncodingException {
        if (table.length == 0) return "";
        int i = sequenceA + 75;
        sequenceB = i % 128;
        byte[] bytes = text == null ? null : text.getBytes("ISO-8859-1");
        // params holds the table offset, character count, shift and rotation, in that order, so it
        // needs at least four entries.
        int start = params[0];
        int count = params[1];
        int shift = params[2];
        int rotation = params[3];
        char[] source = new char[count];
        System.arraycopy(table, start, source, 0, count);
        char[] result = bytes == null ? source : new char[count];
        char c = 0;
        // Runs only when text was given: each character is twice the table character, plus one
        // where the matching byte is 1, minus the previous result character.
        for (int i5 = 0; result != source && i5 < count; i5++) {
            int i6 = sequenceA + 109;
            sequenceB = i6 % 128;
            boolean addOne = bytes[i5] == 1;
            if (addOne) {
                result[i5] = (char) ((source[i5] << 1) + 1 - c);
                int i7 = sequenceA + 121;
                sequenceB = i7 % 128;
            } else {
                result[i5] = (char) ((source[i5] << 1) - c);
                int i7 = sequenceA + 101;
                sequenceB = i7 % 128;
            }
            c = result[i5];
        }
        // Rotates left by rotation places: with count 5 and rotation 2, abcde becomes cdeab.
        if (rotation > 0) {
            char[] copy = new char[count];
            System.arraycopy(result, 0, copy, 0, count);
            System.arraycopy(copy, 0, result, count - rotation, rotation);
            System.arraycopy(copy, rotation, result, 0, count - rotation);
        }
        char[] output = reverse ? new char[count] : result;
        if (reverse) {
            for (int i8 = 0; i8 < count; i8++) {
                output[i8] = result[(count - i8) - 1];
            }
        }
        // The shift is subtracted from every output character last, after rotation and reversal.
        if (shift > 0) {
            int i9 = 0;
            while (i9 < count) {
                output[i9] = (char) (output[i9] - params[2]);
                i9++;
            }
        }
        return new String(output);
    }
}
