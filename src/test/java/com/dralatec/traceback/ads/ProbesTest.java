/*
 * Checks ad-SDK detection under Robolectric from two sides. It starts the SDK through
 * SdkTestSupport, has the production reporter fill a JSON report, and compares each report entry
 * with ProbeRegistry.check for the same name. It also calls ProbeRegistry's private runProbes by
 * reflection, with lists that mix a probe whose class lookup throws and probes whose classes load.
 * Last, it walks every probe for several rounds and checks its name and class.
 */
package com.dralatec.traceback.ads;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Ad-SDK detection: ProbeRegistry and its probes, from the report the SDK builds.
 */
@RunWith(RobolectricTestRunner.class)
public class ProbesTest {

    // A probe of an SDK the app does not hold: its class literal fails to resolve, as on a device.
    private static final SdkInfo ABSENT = new SdkInfo() {
        @Override
        public String getSdkName() {
            return "";
        }

        @Override
        public Class getSdkClass() {
            // Throwing an Error here, rather than returning null, is the case runProbes must get
            // past: a list of this probe alone answers false, while a present probe placed after
            // it still answers true.
            throw new NoClassDefFoundError("absent ad SDK");
        }
    };

    /**
     * Each entry is one instance, shared by every test in this class, so state a probe keeps
     * between calls carries over from round to round and from test to test.
     */
    private static final List<SdkInfo> ALL_PROBES = Arrays.asList(new AdColonyProbe(), new AdMobProbe(),
            new AerServProbe(), new AmazonAdsProbe(), new Checkpoint.AppLovinLookup(),
            new Checkpoint.UpsightAppLovinLookup(), new ChartboostProbe(), new AdSettingsLookup(), new FlurryLookup(),
            new FyberLookup(), new FuseSdkInfo(), new HeyzapLookup(), new HyprMxSdkInfo(), new InMobiSdkInfo(),
            new InneractiveSdkInfos.FyberSdkInfo(), new InneractiveSdkInfos.InneractiveSdkInfo(),
            new IronSourceSdkInfo(), new AppTrackerProvider(), new SlotControllerProvider(), new MediaBrixProvider(),
            new MMSDKProvider(), new MobFoxReportKeyProvider(), new MoPubProvider(), new PresageKeyProvider(),
            new OXSettingsProvider(), new AdManagerKeyProvider(), new ValuesKeyProvider(), new TapjoyNames(),
            new UnityNames.UnityAdsClassLookup(), new UnityNames.UnityMonetizationClassLookup(),
            new UnityNames.LegacyUnityAdsClassLookup(), new VungleNames.VungleClassNameLookup(),
            new VungleNames.VunglePubClassLookup(), new AdServiceProvider(), new YouAppiKeyProvider());

    @Test
    public void sdkStart_reportListsTheAdSdksThatTheProbesFind() throws Exception {
        // No attribution data and no listener, so startSdk leaves the consent flag off and the
        // start is not in debug mode.
        DralatecTracebackImpl sdk = SdkTestSupport.startSdk(false, null);
        LocalConfig reporter = DralatecTracebackImpl.getReporter(sdk);
        // Only the ProdReporter path is compared here; if the start picked another reporter, this
        // assertion fails before any report entry is read.
        assertTrue(reporter instanceof LocalConfig.ProdReporter);

        JSONObject report = new JSONObject();
        reporter.fillReport(RuntimeEnvironment.getApplication(), report);

        List<String> names = ProbeRegistry.listNames();
        assertFalse(names.isEmpty());
        for (String name : names) {
            // A name missing from the report reads as false through optBoolean, so it passes only
            // when the registry also answers false for that name.
            assertEquals(ProbeRegistry.check(name), report.optBoolean(name, false));
        }
        // An unknown name answers false rather than throwing.
        assertFalse(ProbeRegistry.check("not a known network"));
    }

    @Test
    public void presentAndAbsentSdk_anyPresentProbeAnswers() throws Exception {
        // several rounds, since the probes' counters change their branches on every call
        for (int round = 0; round < 4; round++) {
            // Each round repeats the same four cases: a present probe alone, an absent probe
            // followed by a present one, an absent probe alone, and an empty list, which answers
            // false.
            assertTrue(runProbes(Arrays.asList(new AdColonyProbe())));
            assertTrue(runProbes(Arrays.asList(ABSENT, new TapjoyNames())));
            assertFalse(runProbes(Arrays.asList(ABSENT)));
            assertFalse(runProbes(Arrays.<SdkInfo>asList()));
        }
    }

    @Test
    public void everyProbe_namesItsClassAndDecodesEmptiedDataToEmptyText() {
        for (int round = 0; round < 4; round++) {
            for (SdkInfo probe : ALL_PROBES) {
                // The probe's class name is the assertion message, so a failure names the probe
                // that broke.
                assertEquals(probe.getClass().getName(), "", probe.getSdkName());
                // No probe in the list may fail its class lookup the way ABSENT does.
                assertTrue(probe.getClass().getName(), probe.getSdkClass() != null);
            }
        }
    }

    private static boolean runProbes(List<? extends SdkInfo> probes) throws Exception {
        // runProbes is private and static, so it is looked up by name with a List parameter,
        // opened, and invoked with a null receiver; a rename or a changed parameter type makes
        // getDeclaredMethod throw NoSuchMethodException.
        Method method = ProbeRegistry.class.getDeclaredMethod("runProbes", List.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, probes);
    }
}
