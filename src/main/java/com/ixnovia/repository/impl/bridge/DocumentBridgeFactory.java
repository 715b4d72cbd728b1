/*
 * Declares how a bridged repository session gets its bridges: one for the root folder and one per
 * document or folder. It also declares per-session data, the current document name, a security
 * switch and the session configuration.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.repository.RepositoryDocument;

import java.io.IOException;

/**
 * Creates document bridges for a bridged repository session.
 */
public interface DocumentBridgeFactory {

	// abstract exception thrown when a bridge cannot be created
	public abstract static class CannotCreateBridgeTrauma extends IOException {
		/**
		 * Abstract with protected constructors, so each factory throws its own subclass; being an
		 * IOException, it is caught wherever IOException is handled.
		 */
		protected CannotCreateBridgeTrauma() {}
		protected CannotCreateBridgeTrauma(String message) {super(message);}
	}
	
	public DocumentBridge createRootBridge(BridgedRepositoryHandler owner, 
			DocumentFactory documentFactory, BridgedRepositoryFolder repositoryContext)
	throws CannotCreateBridgeTrauma;
	
	/**
	 * A bridge for one child entry is built from its name, the surrounding folder, the document
	 * factory and session-specific data.
	 */
	public DocumentBridge createBridge(BridgedRepositoryHandler owner, 
			BridgedRepositoryFolder transientFolder, DocumentFactory documentFactory, 
			RepositoryDocument documentOrFolderMadeByXMLDocument, String name, Object specificData) 
			throws CannotCreateBridgeTrauma;

	public Object createSessionSpecificData(BridgedRepositoryHandler owner);
	
	public String getCurrentDocument(BridgedRepositoryHandler repo);
	
	public boolean getForceSecurity();
	
	public void setSessionConfig(BridgedRepositoryConfiguration brc);

}
