package com.ixnovia.repository.impl.local;

import java.io.File;

/**
 * Marks sessions that expose a root directory on the local filesystem.
 */
public interface Mountable {

	/**
	 * If a repository session is bound to local filesystem, this method must return a File object
	 * associated with root container.
	 */
	public File getMountingPoint();
	
	
}
