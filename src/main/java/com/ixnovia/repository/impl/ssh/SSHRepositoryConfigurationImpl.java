package com.ixnovia.repository.impl.ssh;

import com.ixnovia.repository.impl.bridge.BridgedRepositoryConfigurationImpl;

/**
 * A configuration class to connect to repositories loaded over SSH
 */
public class SSHRepositoryConfigurationImpl extends BridgedRepositoryConfigurationImpl {
}
