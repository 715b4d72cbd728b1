/*
 * Holds what a tree display needs from a repository document: a label returned by toString, the
 * document path, and whether it is a RepositoryFolder. Path and folder flag are copied at
 * construction, so later changes to the document are not seen.
 */
package com.ixnovia.repository;

import java.io.Serializable;

public class RepositoryDocumentTreeNode implements Serializable
{
    private String name;
    private String path;
    private boolean folder;

    public RepositoryDocumentTreeNode(RepositoryDocument document) {
        // Labels the node with the document's name; a null document is passed on and rejected by
        // the two-argument constructor.
        this(document, document != null ? document.getName() : "");
    }
    
    public RepositoryDocumentTreeNode(RepositoryDocument document, String alias) {
        if(document == null)
            throw new IllegalArgumentException("Document cannot be null.");
        
        this.name = alias;
        this.path = document.getPath();
        this.folder = document instanceof RepositoryFolder;
    }

    public boolean isFolder() {
        return folder;
    }
    
    public String getName() {
        return name;
    }
    
    public String getPath() {
        return path;
    }
    
    @Override
    public String toString() {
        return name;
    }
}
