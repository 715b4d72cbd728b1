/*
 * A local repository configuration with an erase flag. It names ErasingLocalRepositoryHandler as
 * its session class, and that handler reads the flag when it starts.
 */
package com.ixnovia.repository.impl.local;

public class ErasingLocalRepositoryConfiguration extends
		DefaultLocalRepositoryConfiguration {

	private boolean erase;

	public ErasingLocalRepositoryConfiguration() {
		// The no-argument form leaves erase false, so nothing is deleted unless setErase(true) is
		// called.
		setSessionClassName(ErasingLocalRepositoryHandler.class.getName());
	}

	public ErasingLocalRepositoryConfiguration(
			LocalRepositoryConfiguration config, boolean erase) {
		super(config);
		setSessionClassName(ErasingLocalRepositoryHandler.class.getName());
		this.erase = erase;
	}

	public void setErase(boolean erase) {
		this.erase = erase;
	}

	public boolean getErase() {
		return erase;
	}
}
