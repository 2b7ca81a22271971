/*
 * Joins two click listeners so that one click goes first to the tracking listener and then, if it
 * is set, to the original one. An Exception from the tracking listener is logged through
 * ErrorLogger.logError with two strings from decode and does not stop the original listener.
 * decode rebuilds chars from packed ints with BlowfishCipher.cipherBlock and the static cipherKey.
 */
package com.dralatec.traceback.ads;

import android.view.View;

/**
 * Connects two {@link android.view.View.OnClickListener}.
 */
public final class DualClickListener implements View.OnClickListener {

    // Counters that only select which branch runs.
    private static int flowState = 0;
    private static int flowStep = 1;
    /**
     * decode clones this array before each use, so the shared key is never handed to cipherBlock
     * itself.
     */
    private static int[] cipherKey = {};
    private View.OnClickListener originalListener;
    private View.OnClickListener trackingListener;

    /**
     * The constructor.
     *
     * @param  original  first listener gets called after second
     * @param  tracking  second listener gets called first
     */
    public DualClickListener(View.OnClickListener original, View.OnClickListener tracking) {
        this.originalListener = original;
        this.trackingListener = tracking;
    }

    @Override
    public final void onClick(View view) {
        int step = flowState + 125;
        flowStep = step % 128;
        try {
            // trackingListener is not null-checked; a null one throws NullPointerException, which
            // the catch logs.
            this.trackingListener.onClick(view);
        } catch (Exception failure) {
            ErrorLogger.logError(decode(new int[]{}, 31).intern(),
                    decode(new int[]{}, 28).intern(),
                    failure, false);
        }
        // A null original means only the tracking listener runs; exceptions from the original
        // reach the caller.
        if (this.originalListener != null) {
            int nextStep = flowStep + 51;
            flowState = nextStep % 128;
            this.originalListener.onClick(view);
        }
    }

    // Deciphers the packed data two ints (four chars) at a time and keeps the first length chars.
    private static String decode(int[] data, int length) {
        // Empty data returns "" and ignores length; every call here passes an empty array.
        if (data.length == 0) return "";
        int step = flowState + 97;
        flowStep = step % 128;
        char[] block;
        char[] decoded;
        int i;
        int[] key;
        switch (step % 2 == 0 ? 0 : 1) {
            case 1:
                block = new char[4];
                // Each int holds two chars, so data.length ints give data.length * 2 chars.
                decoded = new char[data.length << 1];
                key = (int[]) cipherKey.clone();
                i = 0;
                break;
            default:
                block = new char[4];
                decoded = new char[data.length + 1];
                key = (int[]) cipherKey.clone();
                i = 0;
                break;
        }
        while (true) {
            switch (i < data.length ? 76 : 75) {
                case 76:
                    {
                        int loopStep = flowStep + 99;
                        flowState = loopStep % 128;
                        if (loopStep % 2 != 0) {}
                        // Each int splits into its high and low 16 bits; e.g. 0x00410042 gives 'A'
                        // then 'B'. The loop reads data[i + 1], so data needs an even length.
                        block[0] = (char) (data[i] >> 16);
                        block[1] = (char) data[i];
                        block[2] = (char) (data[i + 1] >> 16);
                        block[3] = (char) data[i + 1];
                        // The four chars are read back from block after this call, so the result
                        // depends on cipherBlock writing into block.
                        BlowfishCipher.cipherBlock(block, key, false);
                        decoded[i << 1] = block[0];
                        decoded[(i << 1) + 1] = block[1];
                        decoded[(i << 1) + 2] = block[2];
                        decoded[(i << 1) + 3] = block[3];
                        i += 2;
                        continue;
                    }
                default:
                    // length trims the block padding and must not exceed the decoded array size.
                    return new String(decoded, 0, length);
            }
        }
    }
}
