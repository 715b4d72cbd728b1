package com.ixnovia.repository.impl.bridge;

import com.ixnovia.repository.RepositoryDocument;

/**
 * This interface is implemented by all classes created using bridges.
 */
public interface BridgedDocument extends RepositoryDocument {

    /**
     * Returns the document's bridge.
     */
    DocumentBridge getBridge();

}
