/*
 * Builds the bridges of a list repository. The root gets a RootBridge, fed by a document
 * collection provider from the configured factory. Every other document gets a ListBridge, whose
 * specific data must be a SpecData. The provider factory must be set through setProvider before
 * createRootBridge runs. No session data, current document or forced security is offered.
 */
package com.ixnovia.repository.impl.list;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryConfiguration;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryFolder;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryHandler;
import com.ixnovia.repository.impl.bridge.DocumentBridge;
import com.ixnovia.repository.impl.bridge.DocumentBridgeFactory;
import com.ixnovia.repository.impl.bridge.DocumentFactory;

public class ListBridgeFactory implements DocumentBridgeFactory{

	private DocumentCollectionProviderFactory docsProviderFactory;
	
	public DocumentBridge createRootBridge(BridgedRepositoryHandler session,
			DocumentFactory documentFactory,
			BridgedRepositoryFolder root) throws CannotCreateBridgeTrauma {
			// A new provider is created for each root bridge, so every root searches or lists on
			// its own.
			return new RootBridge (root, documentFactory, docsProviderFactory.createProvider());	
	}

	public DocumentBridge createBridge(BridgedRepositoryHandler session,
			BridgedRepositoryFolder parent,
			DocumentFactory documentFactory,
			RepositoryDocument doc,
			String docName,
			Object specificData) throws CannotCreateBridgeTrauma {
		// Throws ClassCastException if specificData is not a SpecData.
		return new ListBridge (documentFactory, doc, (SpecData)specificData);
	}

	public Object createSessionSpecificData(BridgedRepositoryHandler session) {
		return null;
	}

	public String getCurrentDocument(BridgedRepositoryHandler session) {
		return null;
	}

	public boolean getForceSecurity() {
		return false;
	}

	public void setSessionConfig(BridgedRepositoryConfiguration sessionConfig) {
	}

    public void setProvider (DocumentCollectionProviderFactory provider) {
    	this.docsProviderFactory = provider;
    }
    
    public void setProvider (Object provider) {
    	// Untyped variant that throws ClassCastException when given anything other than a
    	// DocumentCollectionProviderFactory.
    	this.docsProviderFactory = (DocumentCollectionProviderFactory)provider;
    }
    
    
	public DocumentCollectionProviderFactory getDocumentCollectionProviderFactory () {
		return this.docsProviderFactory;
	}
	
}
