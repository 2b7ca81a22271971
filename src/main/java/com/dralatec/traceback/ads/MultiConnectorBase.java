package com.dralatec.traceback.ads;

import android.content.Context;

import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.IDralatecMultiConnector;
import com.dralatec.traceback.DralatecConnector;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link DralatecConnector} implementation for {@link IDralatecMultiConnector}.
 */
public abstract class MultiConnectorBase extends DralatecConnector implements IDralatecMultiConnector {

    private List<DralatecConnector> connectors;

    protected MultiConnectorBase(Context context, IAgent agent) {
        super(context, agent);
        connectors = new ArrayList<>();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public void setConfig(UniqueId uniqueId) {
        super.setConfig(uniqueId);
        for (DralatecConnector connector : connectors) {
            connector.setConfig(uniqueId);
        }
    }

    /**
     * Adds a connector to the list of connectors
     * @param connector The {@link DralatecConnector} to be added
     */
    @Override
    public void addConnector(DralatecConnector connector) {
        connectors.add(connector);
    }

    /**
     * Initializes all {@link DralatecConnector} objects
     */
    @Override
    public void initialize() {
        for (DralatecConnector connector : connectors) {
            connector.initialize();
        }
    }

    /**
     * Gets the name of the {@link DralatecConnector}.
     * @return The first {@link DralatecConnector}'s name.
     */
    @Override
    public String getConnectorName() {
        return connectors.get(0).getConnectorName();
    }

    /**
     * Gets the display name of the {@link DralatecConnector}.
     * @return The first connector's display name.
     */
    @Override
    public String getConnectorDisplayName() {
        return connectors.get(0).getConnectorDisplayName();
    }

    /**
     * Gets the version of the {@link DralatecConnector}.
     * @return The first connector's version.
     */
    @Override
    public String getConnectorVersion() {
        return connectors.get(0).getConnectorVersion();
    }

    /**
     * The current version of the SDK being used by the {@link DralatecConnector}
     * @return The first connector's version of the SDK.
     */
    @Override
    public String getSdkVersion() {
        return connectors.get(0).getSdkVersion();
    }

    /**
     * The minimum supported version of the agent needed by the connector.
     * @return The first connector's minimum supported version of the agent.
     */
    @Override
    public String getMinAgentVersion() {
        return connectors.get(0).getMinAgentVersion();
    }

    /**
     * The minimum supported version of third-party ad network SDK.
     * @return The first connector's minimum supported version of third-party ad network SDK.
     */
    @Override
    public String getMinSdkVersion() {
        return connectors.get(0).getMinSdkVersion();
    }

    /**
     * The maximum supported version of third-party ad network SDK.
     * @return The first connector's maximum supported version of third-party ad network SDK.
     */
    @Override
    public String getMaxSdkVersion() {
        return connectors.get(0).getMaxSdkVersion();
    }

    /**
     * Shuts down all the {@link DralatecConnector}s.
     */
    @Override
    public void shutdown() {
        for (DralatecConnector connector : connectors) {
            connector.shutdown();
        }
    }
}
