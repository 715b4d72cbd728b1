/*
 * Accepts a repository document only when it is a folder, the reverse of the non-folder filter.
 */
package com.ixnovia.repository.util;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

/**
 * Filters only folders
 * 
 */
public class SimpleFolderFilter implements RepositoryDocumentFilter {
	
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.util.RepositoryDocumentFilter#accept(com.ixnovia.repository.RepositoryDocument)
	 */
	public boolean accept(RepositoryDocument document) {
		// A null document fails instanceof and is rejected.
		return document instanceof RepositoryFolder;
	}
	
}
