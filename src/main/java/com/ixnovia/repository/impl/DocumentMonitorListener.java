/*
 * Callback interface that DocumentMonitor uses to report document additions, the moment before a
 * removal, and the parent folder and name after the removal.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

public interface DocumentMonitorListener {
	
	public void onDocumentAdded(final RepositoryDocument doc);
	
	public void beforeDocumentRemoved(final RepositoryDocument doc);
	
	public void afterDocumentRemoved(final RepositoryFolder father, final String removedChild);
}
