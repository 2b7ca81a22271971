/*
 * Tracks the lifecycle of ad events (load, view, visibility, tap, close, playback and others) and
 * forwards each one to the inherited recordEvent, posted on the supplied Handler. Most callbacks
 * enrich the event JSON before sending it: an elapsed time since startTime for ad types other than
 * banner, native, native HTML and external, and an advertiser id taken from the ad's URLs. Five
 * maps keyed by the ad key hold per-ad state across callbacks. onAdLoaded records display times
 * and resets counters; onAdViewed, onAdPrefetch and onAdMuted update view and click counts;
 * onAdFailedEvent clears the display time so a later load counts as new. Every event goes through
 * expandData, which first calls checkRefresh so that adStorage is reloaded at most once every ten
 * seconds.
 */
package com.dralatec.traceback.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dralatec.traceback.AdListener;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.SafeRunnable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AdTracker extends EventDispatcher {

    /**
     * Minimum gap, 10,000 ms, between two adStorage.loadAll calls made by checkRefresh.
     */
    private static final long refreshIntervalMs = TimeUnit.SECONDS.toMillis(10L);

    /**
     * Every recordEvent call is posted to this handler, so events are recorded on its thread in
     * the order expandData posted them.
     */
    private Handler handler;
    /**
     * Holds entries for advertisers whose app is not installed (see fillAdvertiserId);
     * checkRefresh reloads it.
     */
    private ExpiringCache adStorage;
    /**
     * Base for elapsedTime values; onAdLoaded moves it to the event timestamp for ad types outside
     * the four inline ones.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Starts at 0, so the first checkRefresh call always triggers a reload.
     */
    private long lastCheck;
    /**
     * Timestamp of the last close handled by onAdFailedEvent; a synthetic load there is skipped
     * when it falls within 2,000 ms of this.
     */
    private long lastAdClosedTime = 0L;
    /**
     * Ad key to Clock.getElapsedRealtime() value at its last onAdLoaded; an entry means the ad is
     * treated as on screen until onAdFailedEvent removes it.
     */
    private Map<String, Long> displayTimes = new HashMap();
    /**
     * Non-duplicate view count per ad key; onAdLoaded resets it to 0 and onAdViewed increments it.
     */
    private Map<String, Integer> viewCounts = new HashMap();
    /**
     * Per ad key, the start time of the touch last seen by onAdViewed, used to spot repeated views
     * from the same touch.
     */
    private Map<String, Long> lastTimestamps = new HashMap();
    /**
     * Per ad key counter raised by onAdPrefetch and, until the ad is flagged loaded, by onAdMuted;
     * reportViewCount writes it into events once it exceeds 1.
     */
    private Map<String, Integer> clickCounts = new HashMap();
    /**
     * Set to true by onAdPrefetch; while true, onAdMuted stops incrementing clickCounts for that
     * key.
     */
    private Map<String, Boolean> loadedFlags = new HashMap();
    private AdListener listener;
    // Flow counters: stepIndex always stays even and flowCounter odd.
    private static int stepIndex = 0;
    private static int flowCounter = 1;
    private static char[] decodeTable;
    private static long decodeKey;

    static {
        // The table must be filled before any decodeString call, since decodeString reads
        // decodeTable.length and would fail on a null array.
        initDecodeTable();
        int step = stepIndex + 45;
        flowCounter = step % 128;
    }

    public AdTracker(Context context,
                     Handler handler,
                     AdConfig config,
                     SessionManager sessionManager) {
        // EventDispatcher receives the config and session manager; recordEvent, used by every
        // callback, comes from that base class.
        super(config, sessionManager);
        this.handler = handler;
        this.adStorage = new ExpiringCache(context);
        final AdTracker self = this;
        // Going to the background and returning to the foreground both trigger checkRefresh, so
        // storage is reloaded even when no ad event arrives.
        ActivityLifecycleTracker.getInstance().addListener(
                new AppStateListener() {
                    @Override
                    public final void onAppSentToBackground(Activity activity) {
                        self.checkRefresh();
                    }

                    @Override
                    public final void onAppReturnedToForeground(Activity activity) {
                        self.checkRefresh();
                    }
                });
    }

    public final void setAdListener(AdListener listener) {
        int step = flowCounter + 19;
        stepIndex = step % 128;

        this.listener = listener;
        step = flowCounter + 79;
        stepIndex = step % 128;
    }

    /**
     * Restarts the base used for elapsedTime, so later events measure time from this call.
     */
    public final void resetStartTime() {
        int step = stepIndex + 105;
        flowCounter = step % 128;
        this.startTime = System.currentTimeMillis();
        step = stepIndex + 101;
        flowCounter = step % 128;
    }

    /**
     * Handles an ad display. Repeats of an ad that is already displayed are filtered first;
     * otherwise per-ad counters are reset, the listener is told and the event is sent unless
     * suppressDisplay is present. The display time is refreshed on every path.
     */
    public final void onAdLoaded(JSONObject config) {
        int step = 1;
        String adKey = config.optString(EventKeys.adKey, "");
        // Read before the next line removes the key, so the flag still drives the repeat check
        // while the outgoing event no longer carries it.
        boolean isCached = config.optBoolean(EventKeys.isCached);
        config.remove(EventKeys.isCached);
        // A stale elapsedTime is dropped here, and none is added back before this event is sent.
        config.remove(EventKeys.elapsedTime);
        int adTypeInt = config.optInt(EventKeys.adType);

        // External ads get a suffix appended to their key, and the key is rewritten in the event,
        // so they are tracked under a key separate from the raw one.
        if (Advertising.AdType.fromInt(adTypeInt) == Advertising.AdType.EXTERNAL) {
            try {
                adKey = adKey + decodeString('\u93c9', 0, 4).intern();
                config.put(EventKeys.adKey, adKey);
            } catch (JSONException ignored) {
            }
        }

        Long now = Clock.getElapsedRealtime();
        // Cached loads skip the repeat filter and are always treated as new displays.
        if (!isCached) {
            if (this.displayTimes.containsKey(adKey)) {
                Advertising.AdType adType = Advertising.AdType.fromInt(adTypeInt);

                // After the switch below, step is 1 only for types other than banner, native,
                // native HTML and external; those four leave it at 0.
                step = 0;
                switch (adType != Advertising.AdType.BANNER ? 27 : 91) {
                    case 27:
                        switch (adType != Advertising.AdType.NATIVE ? 0 : 1) {
                            case 1:
                                break;
                            default:
                                int s = stepIndex + 23;
                                flowCounter = s % 128;

                                switch (adType != Advertising.AdType.NATIVE_HTML ? 1 : 0) {
                                    case 1:
                                        switch (adType != Advertising.AdType.EXTERNAL ? 87 : 55) {
                                            case 87:
                                                step = 1;
                                                break;
                                        }
                                }
                        }
                }

                // For the other types, a second load while the key is still displayed is dropped,
                // and only its time is refreshed.
                if (step != 0) {
                    this.displayTimes.put(adKey, now);
                    return;
                }

                // Inline types count as a repeat only within 250 ms. Example: a previous load at
                // 1,000 and a new one at 1,200 gives 200 <= 250, so it is dropped; a new one at
                // 1,300 gives 300, so it goes on as a new display.
                if (now.longValue() - this.displayTimes.get(adKey).longValue() <= 250L) {
                    int s = stepIndex + 1;
                    flowCounter = s % 128;
                    step = 0;
                } else {
                    int s = stepIndex + 55;
                    flowCounter = s % 128;
                    step = 1;
                }

                if (step == 0) {
                    this.displayTimes.put(adKey, now);
                    return;
                }
            }
        }

        // A new display starts the view counting and touch matching used by onAdViewed from zero.
        this.viewCounts.put(adKey, 0);
        this.lastTimestamps.put(adKey, 0L);

        Advertising.AdType adType = Advertising.AdType.fromInt(adTypeInt);
        step = 0;
        switch (adType != Advertising.AdType.BANNER ? 11 : 92) {
            case 11:
                int s = flowCounter + 109;
                stepIndex = s % 128;
                switch (adType != Advertising.AdType.NATIVE && adType != Advertising.AdType.NATIVE_HTML &&
                        adType != Advertising.AdType.EXTERNAL ? 98 : 66) {
                    case 98:
                        int d = flowCounter + 101;
                        stepIndex = d % 128;
                        step = 1;
                        break;
                }
        }

        // Only for types outside the four inline ones: elapsed times start from this event's
        // timestamp, or now, and click and loaded state is reset.
        if (step != 0) {
            this.startTime = config.optLong(EventKeys.timestamp, System.currentTimeMillis());
            this.clickCounts.put(adKey, 0);
            this.loadedFlags.put(adKey, false);
            int d = flowCounter + 79;
            stepIndex = d % 128;
        }

        // With suppressDisplay present, the ad is still recorded as displayed below, but no
        // listener call or event is made.
        if (!config.has(EventKeys.suppressDisplay)) {
            if (this.listener != null) {
                int s = flowCounter + 67;
                stepIndex = s % 128;
                this.listener.adDisplayed(config.optString(EventKeys.adId), Advertising.AdType.fromInt(adTypeInt));
            }
            fillPackageName(config);
            expandData(decodeString('\u677b', 4, 12).intern(), config);
        }

        // Also runs when suppressDisplay is set, so later loads within the window are still
        // filtered.
        this.displayTimes.put(adKey, now);
    }

    public final void onAdFailed(JSONObject data) {
        int s = flowCounter + 75;
        stepIndex = s % 128;
        expandData(decodeString('\uc7a2', 16, 19).intern(), data);
        int d = stepIndex + 111;
        flowCounter = d % 128;
    }

    public final void onAdReady(JSONObject data) {
        int s = flowCounter + 5;
        stepIndex = s % 128;
        // Adds elapsedTime for non-inline types before the advertiser id is filled in and the
        // event is sent.
        recordElapsed(data);
        fillPackageName(data);
        expandData(decodeString('\u934b', 35, 12).intern(), data);
        int d = flowCounter + 119;
        stepIndex = d % 128;
    }

    /**
     * Records elapsedTime and the advertiser id, shifts the timestamp forward by 5 ms, and hands
     * the data to a DelayedEventTask posted 5 ms later instead of sending it here.
     */
    public final void onAdLoadRetry(JSONObject data) {
        int step = stepIndex + 29;
        flowCounter = step % 128;
        recordElapsed(data);
        fillPackageName(data);

        if (data.has(EventKeys.timestamp)) {
            try {
                // Example: a timestamp of 40,000 becomes 40,005, matching the 5 ms post delay
                // below.
                data.put(EventKeys.timestamp, data.optLong(EventKeys.timestamp) + 5L);
                int d = flowCounter + 109;
                stepIndex = d % 128;
            } catch (JSONException error) {
                LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                        decodeString('\ucc7c', 733, 23).intern(), error);
            }
        }

        (new Handler()).postDelayed(new DelayedEventTask(this, data), 5L);
    }

    public final void onAdOpened(JSONObject data) {
        int d = stepIndex + 41;
        flowCounter = d % 128;
        expandData(decodeString('\0', 47, 11).intern(), data);
        int next = stepIndex + 13;
        flowCounter = next % 128;
    }

    public final void onAdDismissed(JSONObject data) {
        int s = stepIndex + 93;
        flowCounter = s % 128;
        recordElapsed(data);
        expandData(decodeString('\ucc24', 58, 11).intern(), data);
        int next = flowCounter + 91;
        stepIndex = next % 128;
    }

    /**
     * Fills the install or storage flags first, then adds elapsedTime for non-inline types. A
     * missing adType makes getInt throw, which is logged, and the event is still sent without
     * elapsedTime.
     */
    public final void onAdVisible(JSONObject data) {
        int method = 0;
        fillAdvertiserId(data);
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(EventKeys.adType));
            int s;
            if (adType != Advertising.AdType.BANNER) {
                s = stepIndex + 123;
                flowCounter = s % 128;
                if (adType != Advertising.AdType.NATIVE) {
                    s = flowCounter + 49;
                    stepIndex = s % 128;
                    if (adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL) {
                        s = flowCounter + 61;
                        stepIndex = s % 128;
                        method = 1;
                    }
                }
            }

            // method stays 0 for banner, native, native HTML and external, so no elapsedTime is
            // written for them below.
            if (method == 0) {
                s = flowCounter + 71;
                stepIndex = s % 128;
            }

            if (!data.has(EventKeys.elapsedTime)) {
                s = flowCounter + 37;
                stepIndex = s % 128;
                if (method != 0) {
                    // Example: a timestamp of 15,000 with startTime 12,000 stores 3,000.
                    data.put(EventKeys.elapsedTime, data.optLong(EventKeys.timestamp,
                            System.currentTimeMillis()) - this.startTime);
                }
            }
        } catch (JSONException error) {
            LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                    decodeString('\u3e83', 89, 50).intern());
        }

        expandData(decodeString('\ucf4c', 139, 11).intern(), data);
    }

    /**
     * Counts a view unless it is flagged as a duplicate or comes from the same touch as the last
     * counted view. It then enriches the event, may start a synthetic display for non-inline ads,
     * and sends either a view event or, for duplicates with a target URL, the visibility event.
     */
    public final void onAdViewed(JSONObject config) {
        // Copy taken before the event data below is modified.
        JSONObject displayConfig = JsonUtils.copyJsonObject(config);
        String adKey = config.optString(EventKeys.adKey, "");
        boolean isDuplicate = config.optBoolean(EventKeys.isDuplicate);
        int step;
        if (!isDuplicate) {
            Long lastTimestamp = this.lastTimestamps.get(adKey);
            // A view is a duplicate when this touch start time equals the one stored for the key.
            // onAdLoaded resets the stored value to 0, so the first view after a load is compared
            // against 0.
            long lastTouchTime = TouchMonitor.getInstance().getLastTouch().getStartTime();
            if (lastTimestamp != null) {
                step = flowCounter + 69;
                stepIndex = step % 128;
                if (lastTouchTime == lastTimestamp.longValue()) {
                    step = stepIndex + 47;
                    flowCounter = step % 128;
                    isDuplicate = true;
                }
            }

            // Updated for every view not already flagged as a duplicate, including views found to
            // be duplicates just above.
            this.lastTimestamps.put(adKey, lastTouchTime);
        }

        if (!isDuplicate) {
            step = stepIndex + 77;
            flowCounter = step % 128;
            Integer viewCount = this.viewCounts.get(adKey);
            int count;
            if (viewCount != null) {
                count = viewCount.intValue();
            } else {
                step = flowCounter + 5;
                stepIndex = step % 128;
                count = 0;
            }

            // A missing entry counts as 0, so the first counted view stores 1.
            this.viewCounts.put(adKey, count + 1);
        }

        fillPackageName(config);
        this.fillAdvertiserId(config);

        boolean trackElapsed = false;
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(config.getInt(EventKeys.adType));
            if (adType != Advertising.AdType.BANNER && adType != Advertising.AdType.NATIVE
                    && adType != Advertising.AdType.NATIVE_HTML && adType != Advertising.AdType.EXTERNAL) {
                step = stepIndex + 113;
                flowCounter = step % 128;
                trackElapsed = true;
            }

            if (!config.has(EventKeys.elapsedTime) && trackElapsed) {
                config.put(EventKeys.elapsedTime, config.optLong(EventKeys.timestamp,
                        System.currentTimeMillis()) - this.startTime);
                step = flowCounter + 125;
                stepIndex = step % 128;
            }

            // The count is only added from the second counted view on. The get is non-null here
            // because the entry was just written above.
            if (!isDuplicate && this.viewCounts.get(adKey).intValue() > 1) {
                config.put(decodeString('\u8927', 150, 8).intern(),
                        this.viewCounts.get(adKey));
            }
        } catch (JSONException ignored) {
            LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                    decodeString('\0', 158, 49).intern());
        }

        if (config.optBoolean(EventKeys.triggerDisplay)) {
            // A non-inline ad viewed while not marked as displayed is first recorded as loaded,
            // using the copy made before this method added fields to config.
            if (trackElapsed && !this.displayTimes.containsKey(adKey)) {
                step = flowCounter + 39;
                stepIndex = step % 128;
                this.onAdLoaded(displayConfig);
            }
        }

        // Duplicate views without a target URL send no event at all.
        if (!isDuplicate) {
            expandData(decodeString('\uec07', 207, 10).intern(), config);
        } else if (config.has(EventKeys.targetUrl)) {
            // Uses the same event name as onAdVisible.
            expandData(decodeString('\ucf4c', 139, 11).intern(), config);
        }
    }

    public final void onAdRemoved(JSONObject data) {
        int d = flowCounter + 115;
        stepIndex = d % 128;
        // Strips one field before the removal event is sent.
        data.remove(decodeString('\0', 217, 9).intern());
        expandData(decodeString('\0', 226, 13).intern(), data);
        int next = flowCounter + 59;
        stepIndex = next % 128;
    }

    /**
     * Adds elapsedTime for non-inline types, then always sends the event, including when adType is
     * missing and getInt throws.
     */
    public final void onAdTimed(JSONObject data) {
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(EventKeys.adType));
            int step = 0;
            int s;
            if (adType != Advertising.AdType.BANNER) {
                s = flowCounter + 41;
                stepIndex = s % 128;
                if (adType != Advertising.AdType.NATIVE) {
                    s = stepIndex + 41;
                    flowCounter = s % 128;
                    if (adType != Advertising.AdType.NATIVE_HTML) {
                        s = flowCounter + 73;
                        stepIndex = s % 128;
                        if (adType != Advertising.AdType.EXTERNAL) {
                            s = flowCounter + 65;
                            stepIndex = s % 128;
                            step = 1;
                        }
                    }
                }
            }

            // step is 1 only after all four inline-type checks fail; an existing elapsedTime is
            // kept.
            if (!data.has(EventKeys.elapsedTime) && step != 0) {
                s = flowCounter + 83;
                stepIndex = s % 128;
                data.put(EventKeys.elapsedTime, data.optLong(EventKeys.timestamp,
                        System.currentTimeMillis()) - this.startTime);
            }

            s = stepIndex + 69;
            flowCounter = s % 128;
        } catch (JSONException ignored) {
            LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                    decodeString('\ubd20', 239, 51).intern());
        }
        expandData(decodeString('\0', 290, 12).intern(), data);
    }

    /**
     * Same elapsedTime rule as onAdTimed: step starts at 1 and is cleared for the four inline
     * types.
     */
    public final void onAdRetry(JSONObject data) {
        int step = 1;

        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(EventKeys.adType));
            if (adType == Advertising.AdType.BANNER) {
                step = 0;
            } else {
                int s = flowCounter + 121;
                stepIndex = s % 128;
                if (adType == Advertising.AdType.NATIVE || adType == Advertising.AdType.NATIVE_HTML
                        || adType == Advertising.AdType.EXTERNAL) {
                    step = 0;
                } else {
                    s = flowCounter + 121;
                    stepIndex = s % 128;
                }
            }

            if (!data.has(EventKeys.elapsedTime) && step != 0) {
                data.put(EventKeys.elapsedTime, data.optLong(EventKeys.timestamp,
                        System.currentTimeMillis()) - this.startTime);
            }
        } catch (JSONException error) {
            LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                    decodeString('\0', 302, 50).intern());
        }

        expandData(decodeString('\0', 352, 11).intern(), data);
    }

    /**
     * Same elapsedTime rule, with step cleared for banner, native, native HTML and external before
     * anything is written.
     */
    public final void onAdTapped(JSONObject data) {
        int step = 1;
        try {
            Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(EventKeys.adType));
            if (adType == Advertising.AdType.BANNER) {
                step = 0;
            } else {
                int s = stepIndex + 63;
                flowCounter = s % 128;
                if (adType == Advertising.AdType.NATIVE) {
                    step = 0;
                } else {
                    s = stepIndex + 105;
                    flowCounter = s % 128;
                    if (adType == Advertising.AdType.NATIVE_HTML || adType == Advertising.AdType.EXTERNAL) {
                        step = 0;
                    }
                }
            }

            if (!data.has(EventKeys.elapsedTime) && step != 0) {
                data.put(EventKeys.elapsedTime, data.optLong(EventKeys.timestamp,
                        System.currentTimeMillis()) - this.startTime);
            }
        } catch (JSONException ignored) {
            LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                    decodeString('\0', 363, 48).intern());
        }

        expandData(decodeString('\uc49b', 411, 9).intern(), data);
    }

    /**
     * Resolves an advertiser id, preferring a package taken from the target URL. If that app is
     * installed, a flag is set on the event; otherwise the event is stored in adStorage under that
     * id and marked stored. With no id found, data is left unchanged.
     */
    private void fillAdvertiserId(JSONObject data) {
        int step = stepIndex + 109;
        flowCounter = step % 128;
        String advertiserId;
        if (data.has(EventKeys.targetUrl)) {
            step = flowCounter + 63;
            stepIndex = step % 128;
            // An explicit targetPackage wins over one derived from the URL.
            if (!data.has(EventKeys.targetPackage)) {
                try {
                    data.put(EventKeys.targetPackage,
                            Clock.extractPackageName(data.optString(EventKeys.targetUrl)));
                } catch (JSONException e) {
                    LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                            decodeString('\0', 420, 35).intern()
                                    + e.getLocalizedMessage());
                }
            }
        }

        advertiserId = data.optString(EventKeys.targetPackage);
        if (TextUtils.isEmpty(advertiserId)) {
            step = flowCounter + 49;
            stepIndex = step % 128;
            // Falls back to advertiserId only when its type is PACKAGE_NAME. A missing type reads
            // as -1, so domain and Amazon ids are never used here.
            if (data.optInt(EventKeys.advertiserIdType, -1)
                    == Advertising.AdvertiserIdType.PACKAGE_NAME.getValue()) {
                advertiserId = data.optString(EventKeys.advertiserId);
            }
        }

        if (!TextUtils.isEmpty(advertiserId)) {
            if (this.adStorage.getPackageHelper().isInstalled(advertiserId)) {
                step = flowCounter + 3;
                stepIndex = step % 128;
                try {
                    data.put(decodeString('\ue17f', 455, 9).intern(), true);
                } catch (JSONException e) {
                    LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                            decodeString('\0', 464, 38).intern() + e.getLocalizedMessage());
                }
            } else {
                // Stored with the event timestamp, or now when it has none, before the stored flag
                // is added to data.
                this.adStorage.putEntry(advertiserId,
                        data.optLong(EventKeys.timestamp, System.currentTimeMillis()),
                        data);

                try {
                    data.put(EventKeys.stored, true);
                } catch (JSONException ignored) {
                }
            }
        }
    }

    /**
     * Sets advertiserId and advertiserIdType from the primary URL, or the fallback URL when the
     * primary is empty. It tries a package name first, then an Amazon id, then the host, and stops
     * at the first non-empty result. An existing advertiserId is never overwritten.
     */
    private static void fillPackageName(JSONObject data) {
        if (data.has(EventKeys.advertiserId)) {
            return;
        }

        int step = stepIndex + 103;
        flowCounter = step % 128;
        try {
            String url = data.optString(EventKeys.primaryUrl);
            if (TextUtils.isEmpty(url)) {
                step = stepIndex + 65;
                flowCounter = step % 128;
                url = data.optString(EventKeys.fallbackUrl);
            }

            String packageName = Clock.extractPackageName(url);
            if (!TextUtils.isEmpty(packageName)) {
                data.put(EventKeys.advertiserId, packageName);
                data.put(EventKeys.advertiserIdType,
                        Advertising.AdvertiserIdType.PACKAGE_NAME.getValue());
                step = flowCounter + 103;
                stepIndex = step % 128;
                return;
            }

            String amazonId = Clock.extractAmazonId(url);
            if (!TextUtils.isEmpty(amazonId)) {
                step = flowCounter + 47;
                stepIndex = step % 128;
                data.put(EventKeys.advertiserId, amazonId);
                data.put(EventKeys.advertiserIdType,
                        Advertising.AdvertiserIdType.AMAZON_ID.getValue());
                return;
            }

            // Used only when the URL yields neither a package name nor an Amazon id; if the host
            // is empty too, nothing is written.
            String domain = Clock.getHost(url);
            if (!TextUtils.isEmpty(domain)) {
                data.put(EventKeys.advertiserId, domain);
                data.put(EventKeys.advertiserIdType, Advertising.AdvertiserIdType.DOMAIN.getValue());
            }
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                    decodeString('\u372c', 502, 33).intern(), e);
        }
    }

    /**
     * Handles an ad close. A close for an ad never marked as displayed can first produce a
     * synthetic display. The close is then reported to the listener and sent, and the display
     * entry is cleared so the next load of this key is treated as new.
     */
    public final void onAdFailedEvent(JSONObject config) {
        String adKey = config.optString(EventKeys.adKey, "");

        if (config.optBoolean(EventKeys.triggerDisplay)) {
            int s = flowCounter + 41;
            stepIndex = s % 128;

            if (!this.displayTimes.containsKey(adKey)) {
                // The synthetic load runs only when more than 2,000 ms have passed since the
                // previous close. Example: a previous close at 10,000 and this event at 11,500
                // gives 1,500, so none is made; at 12,500 it gives 2,500, so one is made.
                switch (config.optLong(EventKeys.timestamp, System.currentTimeMillis()) -
                        this.lastAdClosedTime > 2000L ? 1 : 0) {
                    case 1:
                        // Passes a copy because onAdLoaded removes and rewrites keys, while config
                        // is still sent as the close event below.
                        this.onAdLoaded(JsonUtils.copyJsonObject(config));
                        s = stepIndex + 67;
                        flowCounter = s % 128;
                }
            }
        }

        this.recordElapsed(config);
        fillPackageName(config);
        if (this.listener != null) {
            this.listener.adClosed(config.optString(EventKeys.adId),
                    Advertising.AdType.fromInt(config.optInt(EventKeys.adType)));
        }

        expandData(decodeString('\u14d4', 535, 9).intern(), config);
        // Removed after the synthetic onAdLoaded above, so the entry it adds does not survive the
        // close.
        this.displayTimes.remove(adKey);
        this.lastAdClosedTime = config
                .optLong(EventKeys.timestamp, System.currentTimeMillis());
    }

    /**
     * Marks the ad as loaded, which stops onAdMuted from counting, and increments clickCounts.
     * From the second call for a key on, the count is added to the event.
     */
    public final void onAdPrefetch(JSONObject config) {
        String adKey = config.optString(EventKeys.adKey, "");
        this.loadedFlags.put(adKey, true);
        Integer clickCount = this.clickCounts.get(adKey);
        int count = 0;
        int step;
        if (clickCount != null) {
            step = stepIndex + 83;
            flowCounter = step % 128;
            count = clickCount.intValue();
        }

        this.clickCounts.put(adKey, count + 1);
        // Read back from the map, so viewCount equals count + 1 here; for example, a second call
        // gives 2, which is greater than 1, and reportViewCount runs.
        clickCount = this.clickCounts.get(adKey);
        int viewCount = 0;
        if (clickCount != null) {
            viewCount = clickCount.intValue();
            step = stepIndex + 77;
            flowCounter = step % 128;
        }

        if (viewCount > 1) {
            this.reportViewCount(config);
        }

        this.recordElapsed(config);
        expandData(decodeString('\ud25a', 544, 13).intern(), config);
    }

    /**
     * Only reads clickCounts and never increments it; the count is added once it exceeds 1.
     */
    public final void onAdHidden(JSONObject data) {
        int step = flowCounter + 47;
        stepIndex = step % 128;
        String adKey = data.optString(EventKeys.adKey, "");
        Integer clickCount = this.clickCounts.get(adKey);
        int viewCount = 0;
        if (clickCount != null) {
            step = stepIndex + 71;
            flowCounter = step % 128;
            viewCount = clickCount.intValue();
        }

        if (viewCount > 1) {
            this.reportViewCount(data);
        }

        this.recordElapsed(data);
        expandData(decodeString('\0', 557, 13).intern(), data);
    }

    /**
     * Increments clickCounts only while the ad has no true loaded flag. It reports the current
     * count once it is above 1, then sends the event.
     */
    public final void onAdMuted(JSONObject config) {
        String adKey = config.optString(EventKeys.adKey, "");
        int step;
        boolean loaded = false;
        if (this.loadedFlags.get(adKey) != null) {
            step = flowCounter + 41;
            stepIndex = step % 128;
            // The flag is checked for null before it is unboxed, so a key never seen by onAdLoaded
            // or onAdPrefetch counts as not loaded.
            loaded = this.loadedFlags.get(adKey).booleanValue();
        }

        if (!loaded) {
            Integer clickCount = this.clickCounts.get(adKey);
            int count;
            if (clickCount != null) {
                step = flowCounter + 61;
                stepIndex = step % 128;
                count = clickCount.intValue();
            } else {
                count = 0;
            }

            count = count + 1;
            this.clickCounts.put(adKey, count);
            step = flowCounter + 39;
            stepIndex = step % 128;
        }

        Integer clickCount = this.clickCounts.get(adKey);
        // Read again from the map so the report also covers calls that did not increment, such as
        // after onAdPrefetch set the loaded flag.
        int viewCount = clickCount != null ? clickCount.intValue() : 0;

        if (viewCount > 1) {
            this.reportViewCount(config);
        }

        this.recordElapsed(config);
        fillPackageName(config);
        expandData(decodeString('\0', 570, 15).intern(), config);
    }

    public final void onAdEnded(JSONObject data) {
        int d = stepIndex + 105;
        flowCounter = d % 128;
        recordElapsed(data);
        expandData(decodeString('\0', 585, 11).intern(), data);
        int next = flowCounter + 83;
        stepIndex = next % 128;
    }

    public final void onAdProgress(JSONObject data) {
        int d = flowCounter + 41;
        stepIndex = d % 128;
        expandData(decodeString('\udab0', 596, 12).intern(), data);
    }

    public final void onAdSkipped(JSONObject data) {
        int d = flowCounter + 49;
        stepIndex = d % 128;
        expandData(decodeString('\0', 608, 9).intern(), data);
    }

    public final void onAdMuted2(JSONObject data) {
        int d = flowCounter + 7;
        stepIndex = d % 128;
        expandData(decodeString('\0', 617, 13).intern(), data);
        int next = flowCounter + 103;
        stepIndex = next % 128;
    }

    public final void onAdPaused(JSONObject data) {
        int d = flowCounter + 9;
        stepIndex = d % 128;
        // Unlike the other playback callbacks, this one also resolves the advertiser id and its
        // install or storage flags.
        fillAdvertiserId(data);
        expandData(decodeString('\0', 630, 11).intern(), data);
        int next = stepIndex + 63;
        flowCounter = next % 128;
    }

    public final void onAdResumed(JSONObject data) {
        int d = flowCounter + 19;
        stepIndex = d % 128;
        expandData(decodeString('\u5551', 641, 10).intern(), data);
        int next = stepIndex + 83;
        flowCounter = next % 128;
    }

    public final void onAdPlayed(JSONObject data) {
        int d = flowCounter + 65;
        stepIndex = d % 128;
        expandData(decodeString('\0', 651, 11).intern(), data);
    }

    public final void onAdStalled(JSONObject data) {
        int d = stepIndex + 111;
        flowCounter = d % 128;
        expandData(decodeString('\u501c', 662, 11).intern(), data);
        int next = flowCounter + 95;
        stepIndex = next % 128;
    }

    public final void onAdBuffered(JSONObject data) {
        int d = stepIndex + 49;
        flowCounter = d % 128;
        expandData(decodeString('\u4ded', 673, 11).intern(), data);
        int next = flowCounter + 65;
        stepIndex = next % 128;
    }

    public final void onAdSeeked(JSONObject data) {
        int d = flowCounter + 39;
        stepIndex = d % 128;
        expandData(decodeString('\udad1', 684, 10).intern(), data);
        int next = flowCounter + 51;
        stepIndex = next % 128;
    }

    public final void onAdMissed(JSONObject data) {
        int d = flowCounter + 75;
        stepIndex = d % 128;
        expandData(decodeString('\uefaf', 694, 11).intern(), data);
        int next = stepIndex + 103;
        flowCounter = next % 128;
    }

    public final void onAdReplayed(JSONObject data) {
        int d = stepIndex + 63;
        flowCounter = d % 128;
        expandData(decodeString('\u9df0', 705, 15).intern(), data);
        int next = flowCounter + 15;
        stepIndex = next % 128;
    }

    public final void onAdRewound(JSONObject data) {
        int step = stepIndex + 89;
        flowCounter = step % 128;
        expandData(decodeString('\u7e6f', 720, 13).intern(), data);
        step = flowCounter + 29;
        stepIndex = step % 128;
    }

    /**
     * Writes the current clickCounts value for the event's ad key into the event, as 0 when the
     * key has no entry.
     */
    private void reportViewCount(JSONObject data) {
        int step = flowCounter + 19;
        stepIndex = step % 128;
        String adKey = data.optString(EventKeys.adKey, "");

        try {
            String key = decodeString('\u6a8a', 756, 7).intern();
            Integer clickCount = this.clickCounts.get(adKey);
            int count = 0;
            if (clickCount != null) {
                step = stepIndex + 119;
                flowCounter = step % 128;
                count = clickCount.intValue();
                step = flowCounter + 99;
                stepIndex = step % 128;
            }
            data.put(key, count);
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                    decodeString('\0', 763, 30).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Adds elapsedTime = event timestamp (or now) - startTime for non-inline ad types. It returns
     * early when the value is already present or the type is one of the four inline ones. A
     * missing adType makes getInt throw, which is logged, and no value is added.
     */
    private void recordElapsed(JSONObject data) {
        int step = stepIndex + 117;
        flowCounter = step % 128;
        if (data.has(EventKeys.elapsedTime)) {
            return;
        }

        try {
            step = stepIndex + 81;
            flowCounter = step % 128;
            Advertising.AdType adType = Advertising.AdType.fromInt(data.getInt(EventKeys.adType));
            if (adType == Advertising.AdType.BANNER || adType == Advertising.AdType.NATIVE) {
                return;
            }

            step = flowCounter + 5;
            stepIndex = step % 128;
            if (adType == Advertising.AdType.NATIVE_HTML) {
                return;
            }

            step = flowCounter + 81;
            stepIndex = step % 128;
            if (adType == Advertising.AdType.EXTERNAL) {
                return;
            }

            data.put(EventKeys.elapsedTime,
                    data.optLong(EventKeys.timestamp, System.currentTimeMillis()) - this.startTime);
            step = flowCounter + 121;
            stepIndex = step % 128;
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\u0a28', 69, 20).intern(),
                    decodeString('\0', 793, 13).intern() + EventKeys.elapsedTime
                            + decodeString('\0', 806, 10).intern() + e.getLocalizedMessage());
        }
    }

    /**
     * Common exit for every event: refreshes storage if it is due, drops an empty ad key and the
     * internal triggerDisplay flag, then posts recordEvent on the handler.
     */
    public final void expandData(String eventName, JSONObject data) {
        int step = flowCounter + 97;
        stepIndex = step % 128;
        this.checkRefresh();
        // A missing key also reads as "", so events never carry an empty ad key.
        if (data.optString(EventKeys.adKey, "").equals("")) {
            step = stepIndex + 39;
            flowCounter = step % 128;
            data.remove(EventKeys.adKey);
        }

        data.optBoolean(EventKeys.triggerDisplay, false);
        // Callers read triggerDisplay before this point; removing it keeps it out of the recorded
        // event.
        data.remove(EventKeys.triggerDisplay);
        final AdTracker self = this;

        // The runnable holds the same JSONObject, not a snapshot, so changes made to data after
        // this call and before the handler runs are recorded too.
        this.handler.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                self.recordEvent(eventName, data);
            }
        });
    }

    private void checkRefresh() {
        int step = flowCounter + 43;
        stepIndex = step % 128;
        // Example: lastCheck at 100,000 and now 109,000 gives 9,000, so nothing happens; at
        // 110,001 it gives 10,001, which triggers a reload and moves lastCheck.
        if ((System.currentTimeMillis() - this.lastCheck)
                > refreshIntervalMs) {
            this.lastCheck = System.currentTimeMillis();
            this.adStorage.loadAll(new StorageRefreshCallback(this));
        }
        step = flowCounter + 23;
        stepIndex = step % 128;
    }

    /**
     * Builds a string of length chars from decodeTable starting at offset. Each char is the table
     * entry XOR (index × decodeKey) XOR key, cut to 16 bits. offset + length must not exceed the
     * table size; the largest call, offset 806 with length 10, ends exactly at 816.
     */
    private static String decodeString(char key, int offset, int length) {
        // With no table entries, every lookup returns an empty string instead of indexing past the
        // array.
        if (decodeTable.length == 0) return "";
        int step = flowCounter + 93;
        stepIndex = step % 128;

        char[] chars;
        int i = 0;
        chars = new char[length];
        while (true) {
            switch (i >= length ? 62 : 88) {
                case 88:
                    int step2 = stepIndex + 33;
                    flowCounter = step2 % 128;

                    chars[i] = (char) (int) (decodeTable[offset + i] ^ i * decodeKey ^ key);

                    step2 = stepIndex + 59;
                    flowCounter = step2 % 128;
                    ++i;

                    break;
                case 62:
                    return new String(chars);
            }
        }
    }

    /**
     * Reads the bytes as big-endian UTF-16 units, two bytes per char. With no data the table is
     * left empty; otherwise exactly 816 chars are copied, and fewer available chars would make get
     * throw.
     */
    static void initDecodeTable() {
        try {
            char[] table = new char[816];
            java.nio.CharBuffer data = ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer();
            if (data.remaining() == 0) table = new char[0]; else data.get(table, 0, 816);
            decodeTable = table;
            decodeKey = -1428705068457069794L;
        } catch (Throwable thrown) {
            // Written as throw so the compiler treats this path as never returning, while the
            // original throwable propagates unchanged.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
