/*
 * Contract every connector meets: access to the context and agent, ad listener registration, and
 * loading of the web view script, utils script and remote config from a bundled default plus a
 * platform and connector version. It also covers initialize and shutdown, and the names and
 * versions that describe the connector and the ad SDK it serves.
 */
package com.dralatec.traceback;

import android.content.Context;

import com.dralatec.traceback.ads.UniqueId;

/**
 * A connector between the SDK and one ad SDK: its listeners, its scripts and remote config, its versions.
 */
public interface IDralatecConnector {
    void setConfig(UniqueId uniqueId);

    Context getContext();

    IAgent getAgent();

    void addAdListener(ConnectorAdListener adListener);

    void loadWebViewJs(String defaultWebViewJs, String platform, String connectorVersion);

    void loadUtilsJs(String defaultUtilsJs, String platform, String connectorVersion);

    void loadRemoteConfig(String defaultConfig, String platform, String connectorVersion);

    void shutdown();

    void initialize();

    String getConnectorName();

    String getConnectorDisplayName();

    String getConnectorVersion();

    String getSdkVersion();

    String getFullSdkVersion();

    /**
     * The minimum agent version and the ad SDK version range that the connector declares.
     */
    String getMinAgentVersion();

    String getMinSdkVersion();

    String getMaxSdkVersion();
}
