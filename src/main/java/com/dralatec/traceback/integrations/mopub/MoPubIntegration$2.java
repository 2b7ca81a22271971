package com.dralatec.traceback.integrations.mopub;

import android.net.Uri;

import com.mopub.common.AdReport;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.network.AdResponse;

import java.lang.reflect.Field;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

final class MoPubIntegration$2 implements MopubVastIntegration.AdReportCallback {
    private static int branchState = 0;
    private static int branchSeed = 1;
    private static char[] encodedChars = {};
    private static long decodeKey = -3441133618386241685L;
    private MopubVastIntegration owner;
    private MraidVideoPlayerActivity activity;
    private VastVideoConfig config;
    private Runnable callback;

    MoPubIntegration$2(MopubVastIntegration owner, MraidVideoPlayerActivity activity, VastVideoConfig config, Runnable callback) {
        this.owner = owner;
        this.activity = activity;
        this.config = config;
        this.callback = callback;
    }

    @Override
    public final void onAdReport(AdReport report) {
        try {
            this.owner.setTrackingData(new JSONObject());
            this.owner.getTrackingData().put(decode('\ue571', 8, 0).intern(), this.activity.getIntent().getExtras().getString(decode('\0', 21, 8).intern()));
            if (this.config == null) {
                this.owner.getTrackingData().put(decode('\u4165', 10, 197).intern(), this.activity.getIntent().getExtras().getString(decode('\u66c1', 9, 216).intern()));
            } else {
                this.owner.setExtraData(new JSONObject());
                JSONArray array = new JSONArray();
                // Once the ad response has been read from the report, the VAST trackers are skipped
                boolean responseRead = false;
                if (report != null) {
                    int step = branchSeed + 57;
                    branchState = step % 128;
                    boolean supported = this.owner.getAgent().versionCompare(this.owner.getConnector().getSdkVersion(), decode('\0', 5, 29).intern()) >= 0;
                    if (supported) {
                        responseRead = true;
                        step = branchSeed + 29;
                        branchState = step % 128;
                        Field declaredField = this.owner.getAgent().getFirstFieldOfType(report, AdResponse.class);
                        declaredField.setAccessible(true);
                        AdResponse resolved = (AdResponse) declaredField.get(report);
                        if (resolved != null) {
                            if (this.owner.getMraidController() == null) {
                                step = branchSeed + 111;
                                branchState = step % 128;
                                this.owner.setAdUnitId(resolved.getAdUnitId());
                            }
                            this.owner.getTrackingData().put(decode('\u2abb', 9, 34).intern(), resolved.getNetworkType());
                            MopubVastIntegration.appendResponseInfo(resolved, this.owner.getTrackingData());
                            for (String url : MopubVastIntegration.collectImpressionUrls(resolved)) {
                                array.put(url);
                                boolean tracked = url.startsWith(decode('\u52cf', 20, 43).intern());
                                if (!tracked) {
                                    int pick = branchState + 87;
                                    branchSeed = pick % 128;
                                    tracked = url.startsWith(decode('\0', 21, 63).intern());
                                }
                                if (tracked) {
                                    this.owner.cacheEventData(url, resolved.getClickTrackingUrl());
                                }
                                int next = branchSeed + 69;
                                branchState = next % 128;
                            }
                        }
                    }
                }
                if (!responseRead) {
                    Iterator<VastTracker> it = this.config.getImpressionTrackers().iterator();
                    while (it.hasNext()) {
                        int pick = branchState + 61;
                        branchSeed = pick % 128;
                        VastTracker tracker = it.next();
                        String urlInternal = null;
                        try {
                            urlInternal = (String) this.owner.getAgent().getFirstFieldOfType(VastTracker.class, String.class).get(tracker);
                        } catch (Exception e) {
                            this.owner.getAgent().sendErrorForIntegration(decode('\0', 36, 84).intern(), decode('\0', 36, 120).intern() + e.getLocalizedMessage(), decode('\u435a', 5, 156).intern(), e);
                        }
                        if (urlInternal == null) {
                            continue;
                        }
                        pick = branchSeed + 69;
                        branchState = pick % 128;
                        if (this.owner.getMraidController() == null) {
                            Uri uri = Uri.parse(urlInternal);
                            String queryValue = uri.getQueryParameter(decode('\u8886', 9, 161).intern());
                            if (queryValue != null) {
                                this.owner.setAdUnitId(queryValue);
                            }
                            this.owner.getTrackingData().put(decode('\u2abb', 9, 34).intern(), uri.getQueryParameter(decode('\0', 12, 170).intern()));
                        }
                        array.put(urlInternal);
                        if (urlInternal.startsWith(decode('\u52cf', 20, 43).intern()) || urlInternal.startsWith(decode('\0', 21, 63).intern())) {
                            this.owner.cacheEventData(urlInternal, this.config.getClickThroughUrl());
                        }
                    }
                }
                this.owner.getTrackingData().put(decode('\u23b6', 15, 182).intern(), this.config.getDspCreativeId());
                this.owner.getTrackingData().put(decode('\u4165', 10, 197).intern(), this.config.getNetworkMediaFileUrl());
                this.owner.getVideoData().put(decode('\ud270', 9, 207).intern(), array);
                this.owner.setClickUrl(this.config.getClickThroughUrl());
                if (!this.owner.getTrackingData().has(decode('\u2abb', 9, 34).intern())) {
                    this.owner.cacheDestinationUrl(this.config.getClickThroughUrl());
                    array.put(this.config.getClickThroughUrl());
                    this.owner.callUtilsJs(array, this.callback);
                    return;
                }
                this.callback.run();
                return;
            }
        } catch (Exception e) {
            this.owner.getAgent().sendErrorForIntegration(decode('\0', 36, 84).intern(), decode('\0', 54, 225).intern() + e.getLocalizedMessage(), decode('\u435a', 5, 156).intern(), e);
        }
        this.callback.run();
    }
    
    private static String decode(char c, int length, int offset) {
        if (encodedChars.length == 0) return "";
        char[] chars = new char[length];
        int step = branchSeed + 29;
        branchState = step % 128;
        int index = 0;
        while (index < length) {
            int pick = branchState + 113;
            branchSeed = pick % 128;
            chars[index] = (char) (encodedChars[offset + index] ^ index * decodeKey ^ c);
            index++;
        }
        return new String(chars);
    }
}
