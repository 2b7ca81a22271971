/*
 * Extends the connector contract with addConnector, which adds one DralatecConnector per call.
 */
package com.dralatec.traceback;

/**
 * A connector that bundles several {@link DralatecConnector}s.
 */
public interface IDralatecMultiConnector extends IDralatecConnector {
    void addConnector(DralatecConnector connector);
}
