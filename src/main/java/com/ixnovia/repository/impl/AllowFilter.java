/*
 * Document filter whose three checks ignore their arguments and return true, so every document,
 * path and link passes; with it set, checkName and getDocuments filter nothing.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.DocumentFilter;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;

/**
 * Document filter that accepts all documents
 */
public class AllowFilter implements DocumentFilter {

    public boolean isAccepted(RepositoryDocument doc) {
        return true;
    }


    public boolean isAccepted(RepositoryHandler sc, String path) {
        return true;
    }

    public boolean isAccepted(DocumentLink link, String path) {
        return true;
    }
}
