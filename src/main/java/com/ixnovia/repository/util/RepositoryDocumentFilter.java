package com.ixnovia.repository.util;

import com.ixnovia.repository.RepositoryDocument;

/**
 *	Filters repository documents depending on some custom conditions.
 */
public interface RepositoryDocumentFilter {
	
	/**
	 * Specifies whether the given document can be included
	 * @param document to check
	 * @return true if document can be included
	 */
	public abstract boolean accept(RepositoryDocument document);
	
}
