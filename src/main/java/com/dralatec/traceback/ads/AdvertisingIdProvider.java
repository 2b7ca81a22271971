/*
 * Reads the platform advertising id setting once, at construction, and holds it unchanged
 * afterwards.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.provider.Settings;

/**
 * Second source of the advertising id, for devices without Google Play services: the platform's advertising id
 * setting (Fire OS keeps it in {@link Settings.Secure}).
 */
final class AdvertisingIdProvider {
    private final String id;

    private AdvertisingIdProvider(String id) {
        this.id = id;
    }

    static AdvertisingIdProvider getIdentity(Context context) {
        // Queries the "advertising_id" secure setting once; a later change on the device is seen
        // only by a new instance. The result is null when the setting is absent.
        return new AdvertisingIdProvider(Settings.Secure.getString(context.getContentResolver(), "advertising_id"));
    }

    /** The advertising id, null when the device has none. */
    String getAdvertisingId() {
        return id;
    }
}
