package com.dralatec.traceback.ads;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Maps SDK names to the probes that tell whether the SDK is present.
final class ProbeRegistry {
    private static Map<String, List<? extends SdkInfo>> probes;

    private static char[] encoded;
    private static long xorKey;

    // Counters driving the opaque branch conditions below.
    private static int cursorA = 0, cursorB = 1;
    static {
        initKeys();

        Map<String, List<? extends SdkInfo>> pm = new LinkedHashMap<>();
        pm.put(decodeString('\uB0C5', 0, 8).intern(), Arrays.asList(new AdColonyProbe()));
        pm.put(decodeString('\u0000', 8, 8).intern(), null);
        pm.put(decodeString('\u0000', 16, 5).intern(), Arrays.asList(new AdMobProbe()));
        pm.put(decodeString('\u0772', 21, 7).intern(), Arrays.asList(new AerServProbe()));
        pm.put(decodeString('\uB045', 28, 9).intern(), Arrays.asList(new AmazonAdsProbe()));
        pm.put(decodeString('\u06B1', 37, 8).intern(), Arrays.asList(new Checkpoint.AppLovinLookup(), new Checkpoint.UpsightAppLovinLookup()));
        pm.put(decodeString('\uD65B', 45, 7).intern(), null);
        pm.put(decodeString('\u0000', 52, 8).intern(), null);
        pm.put(decodeString('\u0000', 60, 10).intern(), Arrays.asList(new ChartboostProbe()));
        pm.put(decodeString('\u0000', 70, 10).intern(), null);
        pm.put(decodeString('\u0000', 80, 12).intern(), null);
        pm.put(decodeString('\uF5AB', 92, 11).intern(), null);
        pm.put(decodeString('\u0000', 103, 8).intern(), Arrays.asList(new AdSettingsLookup()));
        pm.put(decodeString('\u0000', 111, 6).intern(), Arrays.asList(new FlurryLookup()));
        pm.put(decodeString('\u0000', 117, 5).intern(), Arrays.asList(new FyberLookup()));
        pm.put(decodeString('\u0000', 122, 4).intern(), Arrays.asList(new FuseSdkInfo()));
        pm.put(decodeString('\u0000', 126, 6).intern(), Arrays.asList(new HeyzapLookup()));
        pm.put(decodeString('\uEE70', 132, 6).intern(), Arrays.asList(new HyprMxSdkInfo()));
        pm.put(decodeString('\u8B9D', 138, 6).intern(), Arrays.asList(new InMobiSdkInfo()));
        pm.put(decodeString('\u0000', 144, 11).intern(), Arrays.asList(new InneractiveSdkInfos.FyberSdkInfo(), new InneractiveSdkInfos.InneractiveSdkInfo()));
        pm.put(decodeString('\uAD8E', 155, 10).intern(), Arrays.asList(new IronSourceSdkInfo()));
        pm.put(decodeString('\u0000', 165, 4).intern(), null);
        pm.put(decodeString('\uD2FC', 169, 8).intern(), Arrays.asList(new AppTrackerProvider()));
        pm.put(decodeString('\u17A0', 177, 10).intern(), Arrays.asList(new SlotControllerProvider()));
        pm.put(decodeString('\u0000', 187, 6).intern(), null);
        pm.put(decodeString('\uA9FD', 193, 9).intern(), Arrays.asList(new MediaBrixProvider()));
        pm.put(decodeString('\u7663', 202, 10).intern(), Arrays.asList(new MMSDKProvider()));
        pm.put(decodeString('\uFA7E', 212, 7).intern(), null);
        pm.put(decodeString('\u0000', 219, 6).intern(), Arrays.asList(new MobFoxReportKeyProvider()));
        pm.put(decodeString('\uCB34', 225, 10).intern(), null);
        pm.put(decodeString('\u1B8F', 235, 8).intern(), null);
        pm.put(decodeString('\u65DF', 243, 5).intern(), Arrays.asList(new MoPubProvider()));
        pm.put(decodeString('\u0000', 248, 7).intern(), null);
        pm.put(decodeString('\u0000', 255, 5).intern(), Arrays.asList(new PresageKeyProvider()));
        pm.put(decodeString('\u0000', 260, 5).intern(), Arrays.asList(new OXSettingsProvider()));
        pm.put(decodeString('\u3683', 265, 9).intern(), null);
        pm.put(decodeString('\u0000', 274, 9).intern(), null);
        pm.put(decodeString('\u8C56', 283, 6).intern(), null);
        pm.put(decodeString('\uE005', 289, 7).intern(), Arrays.asList(new AdManagerKeyProvider()));
        pm.put(decodeString('\u0000', 296, 6).intern(), Arrays.asList(new ValuesKeyProvider()));
        pm.put(decodeString('\u0000', 302, 8).intern(), null);
        pm.put(decodeString('\u0000', 310, 6).intern(), Arrays.asList(new TapjoyNames()));
        pm.put(decodeString('\uC321', 316, 8).intern(), null);
        pm.put(decodeString('\u3C4B', 324, 8).intern(), Arrays.asList(new UnityNames.UnityAdsClassLookup(), new UnityNames.UnityMonetizationClassLookup(), new UnityNames.LegacyUnityAdsClassLookup()));
        pm.put(decodeString('\u0000', 332, 6).intern(), Arrays.asList(new VungleNames.VungleClassNameLookup(), new VungleNames.VunglePubClassLookup()));
        pm.put(decodeString('\u0000', 338, 5).intern(), null);
        pm.put(decodeString('\uCCD4', 343, 6).intern(), null);
        pm.put(decodeString('\uD453', 349, 8).intern(), Arrays.asList(new AdServiceProvider()));
        pm.put(decodeString('\u6D49', 357, 7).intern(), Arrays.asList(new YouAppiKeyProvider()));
        pm.put(decodeString('\u0000', 364, 7).intern(), null);
        probes = Collections.unmodifiableMap(pm);

        int step = cursorB + 7;
        cursorA = step % 128;
    }

    static List<String> listNames() {
        List<String> ls = new ArrayList<>(probes.keySet());
        int step = cursorA + 11;
        cursorB = step % 128;
        if (step % 2 == 0) { }
        return ls;
    }

    static boolean check(String name) {
        int step = cursorA + 11;
        cursorB = step % 128;
        if (step % 2 == 0) { }
        List<? extends SdkInfo> ls = probes.get(name);
        boolean found;
        if (ls == null) {
            int next = cursorB + 25;
            cursorA = next % 128;
            if (next % 2 != 0) { }
            found = false;
        } else {
            int next = cursorA + 69;
            cursorB = next % 128;
            found = runProbes(ls);
        }
        return found;
    }

    private static boolean runProbes(List<? extends SdkInfo> ls) {
        int step = cursorA + 35;
        cursorB = step % 128;
        Iterator<? extends SdkInfo> iter = ls.iterator();
        while (iter.hasNext()) {
            SdkInfo probe = iter.next();
            try {
                if (BuildFlavor.isDirectCheckEnabled()) {
                    probe.getSdkClass();
                    return true;
                }
                Class.forName(probe.getSdkName());
            } catch (Throwable ignored) {
                // this probe failed, try the next one
                continue;
            }
            int next = cursorA + 7;
            cursorB = next % 128;
            if (next % 2 == 0) { }
            return true;
        }
        int next = cursorA + 9;
        cursorB = next % 128;
        return false;
    }

    private static String decodeString(char tag, int offset, int length) {

        if (encoded.length == 0) return "";
        char[] ts = new char[length];

        int step = cursorA + 109;
        cursorB = step % 128;
        if (step % 2 == 0) { }
        int idx = 0;
        while (idx < length) {
            int next = cursorB + 7;
            cursorA = next % 128;
            ts[idx] = (char) (encoded[offset + idx] ^ idx * xorKey ^ tag);
            idx++;
        }
        return new String(ts);
    }

    static void initKeys() {
        encoded = new char[]{};
        xorKey = -7448708443287199417L;
    }

    private int superHashCode() {
        return super.hashCode();
    }

}
