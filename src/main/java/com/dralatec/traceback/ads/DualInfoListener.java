package com.dralatec.traceback.ads;

import android.media.MediaPlayer;

/**
 * Connects two {@link android.media.MediaPlayer.OnInfoListener}.
 */
public final class DualInfoListener implements MediaPlayer.OnInfoListener {

    // Counters that only select which branch runs.
    private static int flowState = 0;
    private static int flowStep = 1;
    private static char gridSize = '\u0005';
    private static char[] gridChars = {};
    private MediaPlayer.OnInfoListener originalListener;
    private MediaPlayer.OnInfoListener trackingListener;

    /**
     * The constructor.
     *
     * @param  original  first listener gets called after second
     * @param  tracking  second listener gets called first
     */
    public DualInfoListener(MediaPlayer.OnInfoListener original, MediaPlayer.OnInfoListener tracking) { this.originalListener = original; this.trackingListener = tracking; }

    @Override
    public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        int handled = 0;
        afterSecond: {
            try {
                this.trackingListener.onInfo(mediaPlayer, what, extra);
            } catch (Exception e) {
                ErrorLogger.logError(decode(30,
                        "",
                        (byte) 65).intern(),
                        decode(27,
                        "",
                        (byte) 74).intern(), e, false);
                break afterSecond;
            }
            int step = flowState + 89;
            flowStep = step % 128;
            if (step % 2 == 0) {}
        }
        switch (this.originalListener != null ? 85 : 18) {
            case 85:
                {
                    int step = flowState + 9;
                    flowStep = step % 128;
                    handled = this.originalListener.onInfo(mediaPlayer, what, extra) ? 1 : 0;
                    break;
                }
            default:
                {
                    int step = flowState + 73;
                    flowStep = step % 128;
                    if (step % 2 == 0) {}
                    break;
                }
        }
        return handled != 0;
    }

    // Decodes a string by character pairs looked up in a grid of gridChars.
    private static String decode(int length, String s, byte offset) {
        if (s == null || s.isEmpty()) return "";
        int step = flowState + 107;
        flowStep = step % 128;
        if (step % 2 == 0) {}
        Object chars;
        if (s != null) {
            int nextStep = flowState + 81;
            flowStep = nextStep % 128;
            if (nextStep % 2 == 0) {}
            chars = s.toCharArray();
        } else {
            chars = s;
        }
        char[] encoded = (char[]) chars;
        char[] grid = gridChars;
        char gridSize = DualInfoListener.gridSize;
        char[] decoded = new char[length];
        switch (length % 2 != 0 ? 0 : 1) {
            case 0:
                length--;
                decoded[length] = (char) (encoded[length] - offset);
                break;
            default:
                break;
        }
        pairs: switch (length > 1 ? 0 : 1) {
            case 0:
                {
                    int pairStep = flowState + 53;
                    flowStep = pairStep % 128;
                    int index;
                    switch (pairStep % 2 == 0 ? 0 : 1) {
                        case 1:
                            index = 0;
                            break;
                        default:
                            index = 0;
                            break;
                    }
                    while (true) {
                        switch (index < length ? 1 : 0) {
                            case 0:
                                break pairs;
                            default:
                                {
                                    int loopStep = flowState + 7;
                                    flowStep = loopStep % 128;
                                    if (loopStep % 2 == 0) {}
                                    char first = encoded[index];
                                    char second = encoded[index + 1];
                                    if (first == second) {
                                        int sameStep = flowState + 73;
                                        flowStep = sameStep % 128;
                                        if (sameStep % 2 == 0) {}
                                        decoded[index] = (char) (first - offset);
                                        decoded[index + 1] = (char) (second - offset);
                                    } else {
                                        int firstColumn = IntMath.remainder(first, gridSize);
                                        int firstRow = IntMath.divide(first, gridSize);
                                        int secondColumn = IntMath.remainder(second, gridSize);
                                        int secondRow = IntMath.divide(second, gridSize);
                                        if (firstRow == secondRow) {
                                            int shiftedFirst = IntMath.wrapIndex(firstColumn, gridSize);
                                            int shiftedSecond = IntMath.wrapIndex(secondColumn, gridSize);
                                            int firstCell = IntMath.multiplyAdd(firstRow, shiftedFirst, gridSize);
                                            int secondCell = IntMath.multiplyAdd(secondRow, shiftedSecond, gridSize);
                                            decoded[index] = grid[firstCell];
                                            decoded[index + 1] = grid[secondCell];
                                        } else {
                                            switch (firstColumn == secondColumn ? 0 : 1) {
                                                case 0:
                                                    {
                                                        int shiftedFirst = IntMath.wrapIndex(firstRow, gridSize);
                                                        int shiftedSecond = IntMath.wrapIndex(secondRow, gridSize);
                                                        int firstCell = IntMath.multiplyAdd(shiftedFirst, firstColumn, gridSize);
                                                        int secondCell = IntMath.multiplyAdd(shiftedSecond, secondColumn, gridSize);
                                                        decoded[index] = grid[firstCell];
                                                        decoded[index + 1] = grid[secondCell];
                                                        break;
                                                    }
                                                default:
                                                    {
                                                        int firstCell = IntMath.multiplyAdd(secondRow, firstColumn, gridSize);
                                                        int secondCell = IntMath.multiplyAdd(firstRow, secondColumn, gridSize);
                                                        decoded[index] = grid[firstCell];
                                                        decoded[index + 1] = grid[secondCell];
                                                        break;
                                                    }
                                            }
                                        }
                                    }
                                    index += 2;
                                    continue;
                                }
                        }
                    }
                }
            default:
                break;
        }
        return new String(decoded);
    }
}
