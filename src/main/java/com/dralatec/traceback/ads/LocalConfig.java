/*
 * Turns attribution data from whichever attribution SDKs are linked into the app into events sent
 * through AdConfig, and adds flags for the ad SDKs found to a JSON report. init() builds starters
 * by probing for the AppsFlyer and Adjust classes and starts each one with this object as the
 * listener. Each starter later calls report() with its source name, data map and device id. A
 * starter that throws is logged and skipped, so the others still start. DevReporter differs from
 * ProdReporter only in logging each report before handling it.
 */
package com.dralatec.traceback.ads;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerLib;
import com.dralatec.traceback.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's attribution and ad-SDK reporter: {@link #init(Context)} starts the attribution sources present in the
 * app and turns each of their reports into an event through {@link AdConfig}; {@link #fillReport(Context, JSONObject)}
 * adds the ad SDKs the app holds (ProbeRegistry) to the user report. Made by {@link ReporterFactory}.
 */
public abstract class LocalConfig implements AttributionListener {

    // Key of the attribution provider's device id in an attribution event.
    static final String ADID_KEY = "adid";

    final Context context;
    final AdConfig adConfig;

    LocalConfig(Context context, AdConfig adConfig) {
        this.context = context;
        this.adConfig = adConfig;
    }

    /**
     * Starts every attribution source whose SDK is in the app; each reports once it has data.
     */
    public void init(Context context) {
        // Each starter gets the context passed to this method, not the context field.
        for (AttributionStarter starter : createStarters()) {
            try {
                // Any Throwable, including linkage errors, is caught per starter, so one failure
                // does not end the loop.
                starter.start(context, this);
            } catch (Throwable e) {
                ErrorLogger.logError(getClass().getSimpleName(), starter.getClass().getSimpleName(), e, false);
            }
        }
    }

    // The starters of the attribution SDKs present (direct class checks) and the install referrer.
    List<AttributionStarter> createStarters() {
        List<AttributionStarter> starters = new ArrayList<>();
        try {
            // Touching the class literal throws when the SDK's classes are not on the classpath,
            // and the catch below treats that as the SDK being absent.
            AppsFlyerLib.class.getName();
            AppsFlyerAttribution appsFlyer = new AppsFlyerAttribution();
            starters.add(appsFlyer);
            // The starter and its RetryScheduler share one AppsFlyerAttribution, so the retries
            // see the same attempt count and reported flag.
            starters.add(new RetryScheduler(appsFlyer));
        } catch (Throwable absent) {
            // AppsFlyer is not in the app
        }
        try {
            Adjust.class.getName();
            starters.add(new AttributionFetcher());
        } catch (Throwable absent) {
            // Adjust is not in the app
        }
        // The referrer store is added whichever attribution SDKs are present.
        starters.add(new ReferrerStore());
        return starters;
    }

    /**
     * Adds each known ad SDK that the app holds to the report.
     */
    public void fillReport(Context context, JSONObject data) {
        try {
            // Only names whose check passes are put, always with the value true, so an absent SDK
            // leaves no key at all rather than false. A throw stops the loop but keeps the keys
            // already put.
            for (String name : ProbeRegistry.listNames()) {
                if (ProbeRegistry.check(name)) {
                    data.put(name, true);
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError(getClass().getSimpleName(), "fillReport", e, false);
        }
    }

    /**
     * One attribution report becomes one event named after its source: the report's data, plus the source's
     * device id when it has one. A source whose data could not be read reports no map (AppsFlyer's saved data).
     */
    @Override
    public void report(String source, Map<String, String> map, String adid) {
        // Example: map {campaign=x} with adid "a1" gives {"campaign":"x","adid":"a1"}. A null map
        // gives an event holding only the adid, or an empty one. An "adid" entry in the map is
        // overwritten by a non-null adid argument.
        JSONObject event = map != null ? new JSONObject(map) : new JSONObject();
        try {
            if (adid != null) {
                event.put(ADID_KEY, adid);
            }
        } catch (JSONException e) {
            // A failed put is only logged, and the event is still sent.
            ErrorLogger.logError(getClass().getSimpleName(), "report", e, false);
        }
        adConfig.send(source, event);
    }

    /** The reporter of the production build. */
    public static final class ProdReporter extends LocalConfig {

        public ProdReporter(Context context, AdConfig adConfig) {
            super(context, adConfig);
        }
    }

    /** The reporter of a development build: it also logs each attribution report. */
    public static final class DevReporter extends LocalConfig {

        public DevReporter(Context context, AdConfig adConfig) {
            super(context, adConfig);
        }

        @Override
        public void report(String source, Map<String, String> map, String adid) {
            // Logs the raw arguments, nulls included, before the normal handling.
            LogUtils.LogDebug(getClass().getSimpleName(), source + " " + map + " " + adid);
            super.report(source, map, adid);
        }
    }
}
