/*
 * DocumentObject for a repository folder, with a switch that controls whether it accepts child
 * documents.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.repository.RepositoryFolder;

public interface FolderObject extends DocumentObject {
	
	public void setAcceptChildDocument(boolean newValue);
	
	public RepositoryFolder getFolder();
	
}
