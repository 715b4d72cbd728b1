/*
 * Declares how bridged documents and folders are created under a parent folder, from a path tail
 * and an object given by the bridge.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.repository.RepositoryFolder;

import java.io.IOException;

/**
 * creates bridged documents and folders
 */
public interface DocumentFactory {
	
	public BridgedRepositoryDocument createDocumentInstance(RepositoryFolder parentFolder, 
			String pathTail, Object objectSaidByBridge
			) throws IOException;
	
	public BridgedRepositoryFolder createFolderInstance(RepositoryFolder parentFolder,
			String pathTail, Object objectSaidByBridge
			) throws IOException;
			
}
