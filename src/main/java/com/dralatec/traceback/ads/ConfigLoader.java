/*
 * Builds CacheSettings from the config store's extras and tags.
 */
package com.dralatec.traceback.ads;

/**
 * Builds the event-engine settings ({@link CacheSettings}) from the session settings and the remote config.
 */
public final class ConfigLoader extends PayloadHolder {

    public ConfigLoader(ConfigStore configStore) {
        // The store passed here is the source that every later buildSettings call reads.
        setConfig(configStore);
    }

    /** The settings with the remote config's lists; {@code enabled} is the SDK's debug flag. */
    public synchronized CacheSettings buildSettings(boolean enabled) {
        // Each call builds a new object; extras become the page titles and tags become the page
        // URLs.
        return new CacheSettings()
                .setEnabled(enabled)
                .setPageTitles(getConfig().getExtras())
                .setPageUrls(getConfig().getTags());
    }
}
