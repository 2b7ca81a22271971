/*
 * Reports the fixed build flavour that decides how SDK classes are probed.
 */
package com.dralatec.traceback.ads;

/**
 * The build flavour of the SDK. The production build is compiled against the ad and attribution SDKs it looks
 * for, so it names their classes directly (class literals, which survive the app's minification); a
 * development build looks them up by name instead.
 */
public final class BuildFlavor {

    /**
     * Because this is the constant true, isProduction and isDirectCheckEnabled always return true.
     */
    private static final boolean PRODUCTION = true;

    private BuildFlavor() {
    }

    public static boolean isProduction() {
        return PRODUCTION;
    }

    // The probes check an SDK by its class literal rather than Class.forName of its name.
    public static boolean isDirectCheckEnabled() {
        return PRODUCTION;
    }
}
