/*
 * Plain stand-in for the MoPub SDK's AdResponse: only the members the SDK calls or names.
 */
package com.mopub.network;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The server's answer to an ad request; built with {@link Builder}.
 */
public class AdResponse implements Serializable {

    private final String mAdUnitId;
    private final String mNetworkType;
    private final String mClickTrackingUrl;
    private final List<String> mImpressionTrackingUrls;
    private final String mResponseBody;

    private AdResponse(Builder builder) {
        mAdUnitId = builder.adUnitId;
        mNetworkType = builder.networkType;
        mClickTrackingUrl = builder.clickTrackingUrl;
        mImpressionTrackingUrls = builder.impressionTrackingUrls;
        mResponseBody = builder.responseBody;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getClickTrackingUrl() {
        return mClickTrackingUrl;
    }

    public List<String> getImpressionTrackingUrls() {
        return mImpressionTrackingUrls;
    }

    public String getStringBody() {
        return mResponseBody;
    }

    /**
     * Collects the response fields.
     */
    public static class Builder {
        private String adUnitId;
        private String networkType;
        private String clickTrackingUrl;
        private List<String> impressionTrackingUrls = Collections.emptyList();
        private String responseBody;

        public Builder setAdUnitId(String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        public Builder setNetworkType(String networkType) {
            this.networkType = networkType;
            return this;
        }

        public Builder setClickTrackingUrl(String clickTrackingUrl) {
            this.clickTrackingUrl = clickTrackingUrl;
            return this;
        }

        public Builder setImpressionTrackingUrls(List<String> impressionTrackingUrls) {
            this.impressionTrackingUrls = impressionTrackingUrls;
            return this;
        }

        public Builder setResponseBody(String responseBody) {
            this.responseBody = responseBody;
            return this;
        }

        public AdResponse build() {
            return new AdResponse(this);
        }
    }
}
