/*
 * Holds the SDK start options. A Builder with chained setters fills them in, and the defaults
 * apply for any setter that is never called. Each build() copies the builder's current values into
 * a new, unchangeable config, so later builder changes never reach a config that was already
 * built.
 */
package com.dralatec.traceback;

/**
 * Start options of the SDK, made with {@link Builder}.
 */
public class DralatecConfig {
    private final String userId;
    /**
     * Becomes true only once setUserId has been called. This lets a null user ID that was set on
     * purpose be told apart from one that was never set.
     */
    private final boolean userIdSet;
    private final boolean testMode;
    private final boolean collectAdvertisingId;
    private final boolean validateVersions;
    private final boolean sendAttributionData;

    /**
     * Private, so instances come only from Builder.build(). Each call to build() takes a fresh
     * snapshot of the builder's fields.
     */
    private DralatecConfig(Builder builder) {
        userId = builder.userId;
        userIdSet = builder.userIdSet;
        testMode = builder.testMode;
        collectAdvertisingId = builder.collectAdvertisingId;
        validateVersions = builder.validateVersions;
        sendAttributionData = builder.sendAttributionData;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isUserIdSet() {
        return userIdSet;
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isCollectAdvertisingId() {
        return collectAdvertisingId;
    }

    public boolean shouldValidateVersions() {
        return validateVersions;
    }

    public boolean shouldSendAttributionData() {
        return sendAttributionData;
    }

    public static class Builder {
        private String userId;
        /**
         * Defaults: advertising ID collection is on; test mode, version validation and attribution
         * data are off; the user ID is null and marked as unset.
         */
        private boolean userIdSet = false;
        private boolean testMode = false;
        private boolean collectAdvertisingId = true;
        private boolean validateVersions = false;
        private boolean sendAttributionData = false;

        /**
         * Marks the ID as set even when the argument is null or empty. Nothing on the builder
         * clears the flag again.
         */
        public Builder setUserId(String userId) {
            this.userId = userId;
            this.userIdSet = true;
            return this;
        }

        public Builder setTestMode(boolean testMode) {
            this.testMode = testMode;
            return this;
        }

        public Builder setCollectAdvertisingId(boolean collectAdvertisingId) {
            this.collectAdvertisingId = collectAdvertisingId;
            return this;
        }

        public Builder setValidateVersions(boolean validateVersions) {
            this.validateVersions = validateVersions;
            return this;
        }

        public Builder setSendAttributionData(boolean sendAttributionData) {
            this.sendAttributionData = sendAttributionData;
            return this;
        }

        public DralatecConfig build() {
            return new DralatecConfig(this);
        }
    }
}
