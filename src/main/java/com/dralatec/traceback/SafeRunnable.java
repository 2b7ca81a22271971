/*
 * Runnable base whose run never throws: a failure in safeRun goes to onThrowableCaught, which by
 * default reports to ErrorLogger and logs the error along with the concrete class name. Anything
 * thrown by that handler is swallowed, so a task posted to a Handler or an executor cannot end its
 * thread.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.ads.ErrorLogger;

/**
 * Runnable that runs {@link #safeRun()} and reports any throwable it raises.
 */
public abstract class SafeRunnable implements Runnable {
    public abstract void safeRun() throws Exception;

    /**
     * Declared final so subclasses put their work in safeRun and cannot bypass the catch.
     */
    @Override
    public final void run() {
        try {
            safeRun();
        } catch (Throwable throwable) {
            try {
                onThrowableCaught(throwable);
            } catch (Throwable ignored) {
                // ignore
            }
        }
    }

    /**
     * Can be overridden; the default uses getClass().getName(), so an anonymous subclass is
     * reported under its own generated class name.
     */
    public void onThrowableCaught(Throwable cause) {
        ErrorLogger.logMessage(decodeString("").intern(), decodeString("").intern() + getClass().getName(), decodeString("").intern() + getClass().getName() + decodeString("").intern(), cause);

        LogUtils.LogError(decodeString("").intern(), decodeString("").intern() + getClass().getName());
        LogUtils.LogError(decodeString("").intern(), decodeString("").intern(), cause);
    }

    // Decodes the obfuscated string literals.
    private static final long KEY_SEED = 8667977335815890068L;

    /**
     * The first char is the seed; each later char is XORed with seed times its index and with
     * KEY_SEED, which the cast cuts to 16 bits, so the output is one char shorter than the input,
     * and an empty input gives "".
     */
    private static String decodeString(String input) {
        char[] chars = input.toCharArray();
        if (chars.length == 0) return "";
        char seed = chars[0];
        char[] data = new char[chars.length - 1];
        for (int i = 1; i < chars.length; i++) {
            data[i - 1] = (char) (chars[i] ^ (seed * i) ^ KEY_SEED);
        }
        return new String(data);
    }
}
