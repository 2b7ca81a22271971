/*
 * Shared string constants: the names of local events, the keys used in their JSON data, and the
 * section names of a connector's remote config.
 */
package com.dralatec.traceback;

import com.dralatec.traceback.ads.AdEventNames;

/**
 * Names of the local events a connector's listener sends and registers for, the keys of their JSON data and the
 * sections of a connector's remote config.
 */
public class LocalEventConsts {
    // Ad events handed to the ad event sender.
    public static final String EVENT_AD_DISPLAYED = AdEventNames.EVENT_LOADED;
    /**
     * The ad event names are aliases of AdEventNames constants, so they always carry the same
     * strings as those constants, and renaming one there renames the event here.
     */
    public static final String EVENT_IMP_EXTRA = AdEventNames.EVENT_LOAD_RETRY;
    public static final String EVENT_AD_CLICKED = AdEventNames.EVENT_VIEWED;
    public static final String EVENT_CLICK_EXTRA = AdEventNames.EVENT_VISIBLE;
    public static final String EVENT_I_CLICKED = AdEventNames.EVENT_TAPPED;
    public static final String EVENT_AD_CLOSED = AdEventNames.EVENT_FAILED_EVENT;
    public static final String EVENT_AD_REWARDED = AdEventNames.EVENT_TIMED;
    public static final String EVENT_VIDEO_STARTED = AdEventNames.EVENT_PLAYED;
    public static final String EVENT_VIDEO_COMPLETED = AdEventNames.EVENT_ENDED;
    public static final String EVENT_VIDEO_SKIPPED = AdEventNames.EVENT_SKIPPED;
    public static final String EVENT_BROWSER_DISPLAYED = AdEventNames.EVENT_OPENED;
    public static final String EVENT_BROWSER_CLICKED = AdEventNames.EVENT_RETRY;
    public static final String EVENT_BROWSER_CLOSED = AdEventNames.EVENT_DISMISSED;

    // Events of the tracked ad activities, windows and views an integration registers for (prefix + separator + name).
    public static final String EVENT_INTG_AD_DISPLAYED = "intg_ad_displayed";
    /**
     * These are plain literals, so a change here must match every place that registers for or
     * posts the same name.
     */
    public static final String EVENT_INTG_AD_DISPLAYED_EXTRA = "intg_ad_displayed_extra";
    public static final String EVENT_INTG_AD_CLICKED = "intg_ad_clicked";
    public static final String EVENT_INTG_AD_CLOSED = "intg_ad_closed";
    public static final String EVENT_CUSTOM = "custom";

    // Activity lifecycle events.
    public static final String EVENT_APP_TO_BACKGROUND = "app_to_background";
    public static final String EVENT_APP_TO_FOREGROUND = "app_to_foreground";
    public static final String EVENT_ACTIVITY_CREATED = "activity_created";
    public static final String EVENT_ACTIVITY_STARTED = "activity_started";
    public static final String EVENT_ACTIVITY_RESUMED = "activity_resumed";
    public static final String EVENT_ACTIVITY_PAUSED = "activity_paused";
    public static final String EVENT_ACTIVITY_STOPPED = "activity_stopped";
    public static final String EVENT_ACTIVITY_SAVE_INSTANCE_STATE = "activity_save_instance_state";
    public static final String EVENT_ACTIVITY_DESTROYED = "activity_destroyed";

    // Keys of the event data.
    public static final String EVENT_KEY_AD_HASH = "ad_hash";
    public static final String EVENT_KEY_DESTINATION_URL = "destination_url";
    public static final String EVENT_KEY_FINAL_URL = "final_url";
    public static final String EVENT_KEY_ADVERTISER_ID = "advertiser_id";
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "advertiser_id_type";
    public static final String EVENT_KEY_ADVERTISER_ID_SOURCE = "advertiser_id_source";
    public static final String EVENT_KEY_SOURCE_URL = "source_url";
    public static final String EVENT_KEY_CLICK_URL = "click_url";
    public static final String EVENT_KEY_CLICK_SOURCE = "click_source";
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_INTG = "intg";
    public static final String EVENT_KEY_MEDIATION = "mediation";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";
    public static final String EVENT_KEY_AD_PACKAGE = "ad_package";
    public static final String EVENT_KEY_AD_TYPE = "ad_type";
    // Key of the ad (unit) id that the app's AdListener is told (the ad event sender reads it as its ad id).
    public static final String EVENT_KEY_AD_ID = "ad_id";
    public static final String EVENT_KEY_REWARD = "reward";
    public static final String EVENT_KEY_REWARD_TYPE = "reward_type";
    public static final String EVENT_KEY_IMP_EXTRA_SOURCE = "imp_extra_source";
    /**
     * The constants below are the section names looked up in a connector's remote config.
     */
    public static final String EVENT_KEY_EMPTY = "empty";

    // Sections of a connector's remote config.
    public static final String REMOTE_CONF_REGEX_KEY = "regex";
    public static final String REMOTE_CONF_QUERY_PARAMS_KEY = "query_params";
    public static final String REMOTE_CONF_KEY_KEYS = "keys";
}
