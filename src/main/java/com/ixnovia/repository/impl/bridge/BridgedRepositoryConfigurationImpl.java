/*
 * Repository configuration that names BridgedRepositoryHandler as its session class and holds the
 * bridge factory, which it links back to itself when the factory is set.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;

public class BridgedRepositoryConfigurationImpl extends DefaultRepositoryConfiguration implements BridgedRepositoryConfiguration {

    public BridgedRepositoryConfigurationImpl() {
        setSessionClassName(BridgedRepositoryHandler.class.getName());
    }

    public void setBridgeFactory(Object bridgeFactory) {
        // Any object that is not a DocumentBridgeFactory fails this cast.
        sshBridgeFactory = (DocumentBridgeFactory) bridgeFactory;
        sshBridgeFactory.setSessionConfig(this);
    }

    public DocumentBridgeFactory getBridgeFactory() {
        return sshBridgeFactory;
    }

    private DocumentBridgeFactory sshBridgeFactory;
}
