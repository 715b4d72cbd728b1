package com.ixnovia.repository.impl.local;

public class ErasingLocalRepositoryConfiguration extends
		DefaultLocalRepositoryConfiguration {

	private boolean erase;

	public ErasingLocalRepositoryConfiguration() {
	}

	/**
	 * Used by the properties factory to add the erase flag to an already built local
	 * configuration.
	 */
	public ErasingLocalRepositoryConfiguration(
			LocalRepositoryConfiguration config, boolean erase) {
		super(config);
		this.erase = erase;
	}

	public void setErase(boolean erase) {
		this.erase = erase;
	}

	public boolean getErase() {
		return erase;
	}
}
