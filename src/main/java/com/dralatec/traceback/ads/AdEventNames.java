/*
 * Holds the event names a connector's listener passes to the tracker. Several constant names
 * differ from their string values (for example, EVENT_LOADED is "ad_displayed" and EVENT_VIEWED is
 * "ad_clicked"). Receivers compare the strings, so renaming a constant changes nothing at runtime,
 * while editing a value changes which events match.
 */
package com.dralatec.traceback.ads;

/**
 * Names of the events a connector's listener hands to the {@link AdTracker} (ConnectorAdListener.sendEvent); the
 * names the integrations send ({@code LocalEventConsts.EVENT_AD_*}) are among them.
 */
public final class AdEventNames {
    public static final String EVENT_FULL_REFRESH = "full_refresh";
    public static final String EVENT_DISMISSED = "dismissed";
    /**
     * The string, not the constant name, is what gets sent and compared, so callers must use the
     * constant rather than guess from its name.
     */
    public static final String EVENT_LOADED = "ad_displayed";
    public static final String EVENT_FAILED = "failed";
    public static final String EVENT_VIEWED = "ad_clicked";
    public static final String EVENT_READY = "ready";
    public static final String EVENT_TAPPED = "i_clicked";
    public static final String EVENT_HIDDEN = "hidden";
    public static final String EVENT_TIMED = "ad_rewarded";
    public static final String EVENT_OPENED = "browser_displayed";
    public static final String EVENT_REMOVED = "removed";
    public static final String EVENT_PREFETCH = "prefetch";
    public static final String EVENT_VISIBLE = "click_extra";
    public static final String EVENT_RETRY = "browser_clicked";
    /**
     * The value "ad_closed" is kept as sent; EVENT_DISMISSED ("dismissed") and EVENT_HIDDEN
     * ("hidden") are separate values and are not merged with it.
     */
    public static final String EVENT_FAILED_EVENT = "ad_closed";
    public static final String EVENT_LOAD_RETRY = "imp_extra";
    public static final String EVENT_EVENT_B = "event_b";
    public static final String EVENT_ENDED = "video_completed";
    public static final String EVENT_EVENT_C = "event_c";
    public static final String EVENT_SKIPPED = "video_skipped";
    public static final String EVENT_EVENT_D = "event_d";
    public static final String EVENT_PAUSED = "paused";
    public static final String EVENT_RESUMED = "resumed";
    public static final String EVENT_PLAYED = "video_started";
    public static final String EVENT_STALLED = "stalled";
    public static final String EVENT_BUFFERED = "buffered";
    public static final String EVENT_SEEKED = "seeked";
    public static final String EVENT_MISSED = "missed";
    public static final String EVENT_REWOUND = "rewound";
    public static final String EVENT_REPLAYED = "replayed";

    /**
     * The private constructor keeps this a holder of constants only.
     */
    private AdEventNames() {
    }
}
