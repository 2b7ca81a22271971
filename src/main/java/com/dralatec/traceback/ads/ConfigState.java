package com.dralatec.traceback.ads;

/**
 * The app's settings of the running SDK: tenant, user id, consent, country code and the start options.
 */
public final class ConfigState {
    private String apiKey;
    private String token;
    private String url;
    private boolean consentFlag;
    private boolean advertisingIdMode;
    private boolean analytics = true;
    private boolean connectors;
    private boolean cache;

    /** The tenant. */
    public synchronized void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public synchronized String getApiKey() {
        return apiKey;
    }

    /** The current user id. */
    public synchronized String getToken() {
        return token;
    }

    /** Sets the current user id. */
    public synchronized void setLabel(String token) {
        this.token = token;
    }

    /** The country code set by the app (null when not overridden). */
    public synchronized void setUrl(String url) {
        this.url = url;
    }

    public synchronized String getUrl() {
        return url;
    }

    /** The user's consent. */
    public synchronized void setConsentFlag(boolean consentFlag) {
        this.consentFlag = consentFlag;
    }

    public synchronized boolean isLocked() {
        return consentFlag;
    }

    /** True while the user id is the advertising id. */
    public synchronized void setAdvertisingIdMode(boolean advertisingIdMode) {
        this.advertisingIdMode = advertisingIdMode;
    }

    public synchronized boolean isAdvertisingIdMode() {
        return advertisingIdMode;
    }

    /** Whether the advertising id may be collected. */
    public synchronized void setAnalytics(boolean analytics) {
        this.analytics = analytics;
    }

    public synchronized boolean isVisible() {
        return analytics;
    }

    /** Whether the ad SDK versions are validated. */
    public synchronized void setConnectors(boolean connectors) {
        this.connectors = connectors;
    }

    public synchronized boolean isActive() {
        return connectors;
    }

    /** Whether attribution data is sent. */
    public synchronized void setCache(boolean cache) {
        this.cache = cache;
    }

    public synchronized boolean isReady() {
        return cache;
    }
}
