/*
 * Plain stand-in for the MoPub SDK's VastVideoConfig: only the members the SDK calls or names.
 */
package com.mopub.mobileads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Parsed VAST video: trackers, click-through and media URLs.
 */
public class VastVideoConfig implements Serializable {

    private final List<VastTracker> mImpressionTrackers = new ArrayList<>();
    private final List<VastTracker> mAbsoluteTrackers = new ArrayList<>();
    private final List<VastTracker> mCompleteTrackers = new ArrayList<>();
    private String mClickThroughUrl;
    private String mNetworkMediaFileUrl;
    private String mDspCreativeId;
    private boolean mIsRewardedVideo;

    public void addImpressionTrackers(List<VastTracker> trackers) {
        mImpressionTrackers.addAll(trackers);
    }

    public void addCompleteUrl(String url) {
        mCompleteTrackers.add(new VastTracker(url));
    }

    public void setClickThroughUrl(String clickThroughUrl) {
        mClickThroughUrl = clickThroughUrl;
    }

    public void setNetworkMediaFileUrl(String networkMediaFileUrl) {
        mNetworkMediaFileUrl = networkMediaFileUrl;
    }

    public void setDspCreativeId(String dspCreativeId) {
        mDspCreativeId = dspCreativeId;
    }

    public void setIsRewardedVideo(boolean isRewardedVideo) {
        mIsRewardedVideo = isRewardedVideo;
    }

    public List<VastTracker> getImpressionTrackers() {
        return mImpressionTrackers;
    }

    /**
     * Always empty here, since nothing adds to it; the MoPub SDK's config has a method that adds
     * absolute progress trackers.
     */
    public List<VastTracker> getAbsoluteTrackers() {
        return mAbsoluteTrackers;
    }

    public List<VastTracker> getCompleteTrackers() {
        return mCompleteTrackers;
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public String getNetworkMediaFileUrl() {
        return mNetworkMediaFileUrl;
    }

    public String getDspCreativeId() {
        return mDspCreativeId;
    }

    public boolean isRewardedVideo() {
        return mIsRewardedVideo;
    }
}
