/*
 * Small replacement for the desugar runtime's ThrowableExtension: only the member the SDK calls.
 */
package com.google.devtools.build.android.desugar.runtime;

/**
 * Throwable helpers that desugared code calls instead of the Throwable methods themselves.
 */
public final class ThrowableExtension {
    private ThrowableExtension() {
    }

    /** Prints the throwable and its stack trace to the standard error stream. */
    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
