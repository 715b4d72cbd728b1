package com.ixnovia.repository.util;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

/**
 * Filters only documents that are not folders
 * 
 */
public class SimpleDocumentFilter implements RepositoryDocumentFilter {
	
	/* (non-Javadoc)
	 * @see com.ixnovia.repository.util.RepositoryDocumentFilter#accept(com.ixnovia.repository.RepositoryDocument)
	 */
	public boolean accept(RepositoryDocument document) {
		// Accepts anything that isn't a RepositoryFolder, including null.
		return !(document instanceof RepositoryFolder);
	}
	
}
