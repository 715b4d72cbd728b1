package com.ixnovia.repository.impl.list;

/**
 * Creates a fresh provider; ListBridgeFactory calls it once per root bridge.
 */
public interface DocumentCollectionProviderFactory {
	
	/**The creation method of DocumentCollectionProvider objects.*/
	public DocumentCollectionProvider createProvider();

}
