/*
 * Gathers, under short field names, the keys the ad tracker reads and writes in an ad event's
 * JSON. The first nine are aliases of LocalEventConsts keys, so changing one there changes it here
 * too; the rest are plain literals defined in this class.
 */
package com.dralatec.traceback.ads;

import com.dralatec.traceback.LocalEventConsts;

/**
 * Keys of the ad event data the {@link AdTracker} reads and fills; those a connector's listener also writes are the
 * {@link LocalEventConsts} keys.
 */
final class EventKeys {
    static final String adKey = LocalEventConsts.EVENT_KEY_AD_HASH;
    static final String adType = LocalEventConsts.EVENT_KEY_AD_TYPE;
    static final String timestamp = LocalEventConsts.EVENT_KEY_TIMESTAMP;
    static final String advertiserId = LocalEventConsts.EVENT_KEY_ADVERTISER_ID;
    static final String advertiserIdType = LocalEventConsts.EVENT_KEY_ADVERTISER_ID_TYPE;
    static final String targetUrl = LocalEventConsts.EVENT_KEY_FINAL_URL;
    static final String targetPackage = LocalEventConsts.EVENT_KEY_AD_PACKAGE;
    static final String primaryUrl = LocalEventConsts.EVENT_KEY_DESTINATION_URL;
    static final String fallbackUrl = LocalEventConsts.EVENT_KEY_CLICK_URL;
    static final String adId = "ad_id";
    static final String isCached = "is_cached";
    static final String elapsedTime = "elapsed_time";
    static final String isDuplicate = "is_duplicate";
    static final String triggerDisplay = "trigger_display";
    static final String suppressDisplay = "suppress_display";
    static final String stored = "stored";

    /**
     * No instances can be made; the class only holds constants.
     */
    private EventKeys() {
    }
}
