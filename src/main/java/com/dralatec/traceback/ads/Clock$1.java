package com.dralatec.traceback.ads;

import android.content.Context;
import android.content.DialogInterface;

import com.dralatec.traceback.SafeRunnable;

final class Clock$1 extends SafeRunnable {

    private static int[] keyWords = {};
    private Context val$context;
    private String val$message;

    Clock$1(Context context, String message) {
        this.val$context = context;
        this.val$message = message;
    }

    @Override
    public final void safeRun() {
        final android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(this.val$context).create();
        dialog.setTitle(decodeString(new int[]{}, 14).intern());
        dialog.setMessage(val$message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, decodeString(new int[]{}, 2).intern(), new Clock$1$5(this));
        dialog.show();
    }

    private static String decodeString(int[] encoded, int length) {
        if (encoded.length == 0) return "";
        char[] block = new char[4];
        char[] data = new char[encoded.length << 1];
        int[] key = keyWords.clone();
        // Each pair of ints holds four chars that are deciphered as one block
        for (int i = 0; i < encoded.length; i += 2) {
            block[0] = (char) (encoded[i] >> 16);
            block[1] = (char) encoded[i];
            block[2] = (char) (encoded[(i + 1)] >> 16);
            block[3] = (char) encoded[(i + 1)];
            XteaCipher.cipherBlock(block, key, false);
            data[(i << 1)] = block[0];
            data[((i << 1) + 1)] = block[1];
            data[((i << 1) + 2)] = block[2];
            data[((i << 1) + 3)] = block[3];
        }
        return new String(data, 0, length);
    }
}
