package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryConfiguration;

public interface LocalRepositoryConfiguration extends RepositoryConfiguration {
	public boolean getForceSecurity();

	/**
	 * returns the path of the local document root as a real path.
	 * 
	 * @return the valid path of the local document root
	 */
	public String getMountingPoint();

	public void setForceSecurity(boolean force);

	public void setMountingPoint(String mp);

}
