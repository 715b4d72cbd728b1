/*
 * Gives access to a RepositoryHandler through its single getter.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.repository.RepositoryHandler;

public interface RepositoryObject {
	RepositoryHandler getRepositoryHandler();
}
