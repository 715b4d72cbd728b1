package com.ixnovia.repository.impl.bridge;

import com.ixnovia.repository.RepositoryConfiguration;

/**
 * It extends a regular RepositoryConfiguration adding the
 * notion of bridge (including its factory).
 */
public interface BridgedRepositoryConfiguration extends RepositoryConfiguration {

    /**
     * Returns the bridge factory.
     */
    DocumentBridgeFactory getBridgeFactory();
}
