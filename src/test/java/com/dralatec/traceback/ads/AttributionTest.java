/*
 * Robolectric tests of the attribution sources and of the SDK start that launches them. Every
 * source under test reports to one recording AttributionListener, which fills reports and adids.
 * The @Before method pauses frames, resets threads and clears the AppsFlyer conversion listener
 * and Adjust's default instance by reflection, so no test sees a hook or attribution left by
 * another. Background work is finished with SdkTestSupport.settle or drain, and timed polling is
 * driven by moving the main looper's clock in five-second steps.
 */
package com.dralatec.traceback.ads;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attribution: the SDK's start starts the sources present; each source (AppsFlyer, Adjust, the install
 * referrer) reports through an AttributionListener, the SDK's own being LocalConfig.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Map<String, String>> reports = new ArrayList<>();
    private final List<String> adids = new ArrayList<>();
    /**
     * Records every report in call order; reports holds the data map and adids the id passed with
     * the same call, index for index.
     */
    private final AttributionListener recorder = new AttributionListener() {
        @Override
        public void report(String source, Map<String, String> map, String adid) {
            reports.add(map);
            adids.add(adid);
        }
    };

    @Before
    public void resetStandIns() throws Exception {
        SdkTestSupport.pauseFrames();
        SdkTestSupport.resetThreads();
        // With the listener cleared, a test can tell whether start installed a new one. Clearing
        // Adjust's default instance drops any attribution set by an earlier test.
        SdkTestSupport.setField(AppsFlyerLib.getInstance(), "conversionListener", null);
        SdkTestSupport.setStatic(Adjust.class, "defaultInstance", null);
    }

    @Test
    public void sdkStart_startsTheSourcesPresentAndReportsTheReferrer() throws Exception {
        // The preference key under which the referrer is kept. It comes from the same call
        // referrerIntent uses for its extra name, so the test reads back exactly what
        // storeReferrer wrote.
        final String referrerKey = ReferrerStore.decrypt(new int[]{}, 8);
        ReferrerStore.storeReferrer(context, referrerIntent("utm_source=news"));

        // a start without attribution data starts no source (its events are the user report and an error report:
        // the settings hold no server time), and the referrer is kept
        final List<JSONObject> plain = new ArrayList<>();
        // A start with false is the baseline. Its event count is taken so that the extra events of
        // the second start can be counted apart from it.
        SdkTestSupport.drain(SdkTestSupport.startSdk(false, plain::add));
        final int plainCount = plain.size();
        assertEquals("utm_source=news", Clock.getPreferences(context).getString(referrerKey, null));

        final List<JSONObject> events = new ArrayList<>();
        DralatecTracebackImpl sdk = SdkTestSupport.startSdk(true, events::add);
        SdkTestSupport.drain(sdk);

        // two more events at AdConfig: the referrer's, and AppsFlyer's saved data, which reads the same preference
        // (both names are hidden strings, reading ""); the referrer was reported, so it is no longer kept
        assertEquals(plainCount + 2, events.size());
        assertNull(Clock.getPreferences(context).getString(referrerKey, null));
        // AppsFlyer's conversion listener is now the SDK's wrapper
        assertTrue(conversionListener() instanceof AppsFlyerAttribution.ListenerWrapper);
    }

    @Test
    public void appsFlyer_firstConversionDataIsReportedOnceAndStillReachesTheAppsListener() throws Exception {
        final List<Map> appCalls = new ArrayList<>();
        AppsFlyerLib.getInstance().registerConversionListener(context, new AppListener(appCalls));
        new AppsFlyerAttribution().start(context, recorder);
        // settle lets start finish installing its wrapper before the test reads it.
        SdkTestSupport.settle();

        // The wrapper is called directly, as AppsFlyer would call it: first with a non-organic
        // result, then with an organic one.
        AppsFlyerConversionListener hooked = conversionListener();
        hooked.onInstallConversionDataLoaded(Collections.singletonMap("af_status", "Non-organic"));
        hooked.onInstallConversionDataLoaded(Collections.singletonMap("af_status", "Organic"));
        SdkTestSupport.settle();

        // Only the first result is reported, while both calls reach the app's own listener through
        // the wrapper.
        assertEquals(1, reports.size());
        assertEquals("Non-organic", reports.get(0).get("af_status"));
        assertEquals(2, appCalls.size());
    }

    @Test
    public void appsFlyer_pollsForStoredDataEveryFiveSecondsAtMost20Times() throws Exception {
        AppsFlyerAttribution attribution = new AppsFlyerAttribution();
        attribution.start(context, recorder);
        SdkTestSupport.settle();
        // Thirty steps of five seconds move the clock 150 seconds, well past the roughly 100
        // seconds that 20 attempts need. The count of 20 therefore shows that polling stops by
        // itself rather than running out of time.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        }
        assertEquals(20, attribution.attempts);
        // Nothing was stored, so no attempt finds data to report.
        assertTrue(reports.isEmpty());
    }

    @Test
    public void appsFlyer_storedConversionDataIsReportedAtStartByTheRetryScheduler() throws Exception {
        // Writes conversion data into the preferences file and key the AppsFlyer source reads,
        // using the same helper calls the class itself uses to get those names.
        context.getSharedPreferences(AppsFlyerAttribution.decryptString('\0', 91, 14), 0).edit()
                .putString(AppsFlyerAttribution.decryptString('\uc00e', 114, 13), "{\"campaign\":\"c1\"}").apply();
        AppsFlyerAttribution attribution = new AppsFlyerAttribution();
        // Started through RetryScheduler, with no looper time moved, so the report has to come
        // from the first check at start.
        new RetryScheduler(attribution).start(context, recorder);
        SdkTestSupport.settle();

        assertEquals(1, reports.size());
        assertEquals("c1", reports.get(0).get("campaign"));
        assertTrue(attribution.reported);
    }

    @Test
    public void adjust_attributionIsReportedOnceAdjustHasIt() throws Exception {
        // Before Adjust has any attribution, start reports nothing.
        new AttributionFetcher().start(context, recorder);
        SdkTestSupport.settle();
        assertTrue(reports.isEmpty());

        setAdjustAttribution("summer", "adjust-id");
        // One five-second step lets the next check find the attribution and adid set just above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SdkTestSupport.settle();

        assertEquals(1, reports.size());
        assertEquals("summer", reports.get(0).get("campaign"));
        assertEquals("adjust-id", adids.get(0));
    }

    @Test
    public void installReferrer_firstReferrerWinsAndIsReportedOnce() throws Exception {
        // Two referrers are stored before any start. The assertions show that the second store
        // keeps the first referrer, and that two starts report it only once.
        ReferrerStore.storeReferrer(context, referrerIntent("utm_source=first"));
        ReferrerStore.storeReferrer(context, referrerIntent("utm_source=second"));

        new ReferrerStore().start(context, recorder);
        SdkTestSupport.settle();
        new ReferrerStore().start(context, recorder);
        SdkTestSupport.settle();

        assertEquals(1, reports.size());
        assertTrue(reports.get(0).containsValue("utm_source=first"));
    }

    private static Intent referrerIntent(String referrer) {
        // The intent of a referrer broadcast, carrying the referrer under the extra name
        // ReferrerStore reads.
        return new Intent().putExtra(ReferrerStore.decrypt(new int[]{}, 8), referrer);
    }

    private static void setAdjustAttribution(String campaign, String adid) throws Exception {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.campaign = campaign;
        // The attribution and adid are written straight into Adjust's default instance, as if
        // Adjust had received them.
        SdkTestSupport.setField(Adjust.getDefaultInstance(), "attribution", attribution);
        SdkTestSupport.setField(Adjust.getDefaultInstance(), "adid", adid);
    }

    private static AppsFlyerConversionListener conversionListener() throws Exception {
        // Reads the listener AppsFlyerLib holds now, which after a start is the SDK's wrapper.
        return (AppsFlyerConversionListener) SdkTestSupport.getField(AppsFlyerLib.getInstance(), "conversionListener");
    }

    // The app's own AppsFlyer listener, which the SDK wraps.
    private static final class AppListener implements AppsFlyerConversionListener {
        /**
         * The conversion data maps, in the order the wrapper passes them on.
         */
        private final List<Map> calls;

        AppListener(List<Map> calls) {
            this.calls = calls;
        }

        @Override
        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            calls.add(conversionData);
        }

        @Override
        public void onInstallConversionFailure(String errorMessage) {
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
        }

        @Override
        public void onAttributionFailure(String errorMessage) {
        }
    }
}
