/*
 * Returns a ProdReporter when BuildFlavor.isProduction() is true and a DevReporter otherwise, each
 * built from the same context and ad config.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

public final class ReporterFactory {

    public static LocalConfig create(Context context, AdConfig adConfig) {
        return (BuildFlavor.isProduction()) ?
                new LocalConfig.ProdReporter(context, adConfig) : new LocalConfig.DevReporter(context, adConfig);
    }
}
