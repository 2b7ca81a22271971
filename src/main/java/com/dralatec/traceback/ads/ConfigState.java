/*
 * Holds the app-set SDK options. Every accessor synchronizes on the instance, so each single read
 * or write is consistent, but reading two fields in a row can see a change in between.
 */
package com.dralatec.traceback.ads;

/**
 * The app's settings of the running SDK: tenant, user id, consent, country code and the start options.
 */
public final class ConfigState {
    /**
     * Stays null until the app sets it.
     */
    private String apiKey;
    private String userId;
    private String countryCode;
    /**
     * Consent defaults to false until the app sets it.
     */
    private boolean userConsent;
    private boolean advertisingIdMode;
    /**
     * The only option that defaults to true, so advertising id collection is on unless the app
     * turns it off.
     */
    private boolean collectAdvertisingId = true;
    /**
     * Validation of versions and sending of attribution data both default to false.
     */
    private boolean validateVersions;
    private boolean sendAttributionData;

    /** The tenant. */
    public synchronized void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public synchronized String getApiKey() {
        return apiKey;
    }

    /** The current user id. */
    public synchronized String getUserId() {
        return userId;
    }

    /** Sets the current user id. */
    public synchronized void setUserId(String userId) {
        this.userId = userId;
    }

    /** The country code set by the app (null when not overridden). */
    public synchronized void setCountryCode(String countryCode) {
        // null means the app has not overridden the country code.
        this.countryCode = countryCode;
    }

    public synchronized String getCountryCode() {
        return countryCode;
    }

    /** The user's consent. */
    public synchronized void setUserConsent(boolean userConsent) {
        this.userConsent = userConsent;
    }

    public synchronized boolean hasUserConsent() {
        return userConsent;
    }

    /** True while the user id is the advertising id. */
    public synchronized void setAdvertisingIdMode(boolean advertisingIdMode) {
        // The flag is kept apart from userId; setting it does not change the stored user id.
        this.advertisingIdMode = advertisingIdMode;
    }

    public synchronized boolean isAdvertisingIdMode() {
        return advertisingIdMode;
    }

    /** Whether the advertising id may be collected. */
    public synchronized void setCollectAdvertisingId(boolean collectAdvertisingId) {
        this.collectAdvertisingId = collectAdvertisingId;
    }

    public synchronized boolean isCollectAdvertisingId() {
        return collectAdvertisingId;
    }

    /** Whether the ad SDK versions are validated. */
    public synchronized void setValidateVersions(boolean validateVersions) {
        this.validateVersions = validateVersions;
    }

    public synchronized boolean shouldValidateVersions() {
        return validateVersions;
    }

    /** Whether attribution data is sent. */
    public synchronized void setSendAttributionData(boolean sendAttributionData) {
        this.sendAttributionData = sendAttributionData;
    }

    public synchronized boolean shouldSendAttributionData() {
        return sendAttributionData;
    }
}
