/*
 * Extends the document wrapper for folders. Child lookups go through the DelegatingHandler.
 * Creation runs on the wrapped folder, and the new document or folder is converted by the handler
 * before it is returned. Deletion unwraps the given document before passing it on. Visiting
 * children reuses AbstractFolder's helper over the handler-supplied children.
 */
package com.ixnovia.repository.impl.delegate;

import com.ixnovia.repository.InvalidDocumentNameException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.repository.impl.AbstractFolder;

import java.io.IOException;

/**
 * Folder wrapping a delegated folder; created documents are wrapped by the delegating handler
 */
public class DelegatingFolder extends DelegatingDocument implements RepositoryFolder {


    public DelegatingFolder(final DelegatingHandler handler, final RepositoryFolder delegate) {
        super(handler, delegate);
    }
    
    /**
     * The cast holds because the constructor only accepts a DelegatingHandler, which
     * getRepositoryHandler returns.
     */
    private DelegatingHandler getDelegatingHandler(){
        return (DelegatingHandler)getRepositoryHandler();
    }
    
    
    /**
     * The cast holds because the constructor only accepts a RepositoryFolder as delegate.
     */
    public RepositoryFolder getFolderDelegator(){
        return (RepositoryFolder)getDelegate();
    }

    //-------------------
    // RepositoryFolder
    //-------------------

    public RepositoryDocument[] getDocuments()
        throws IOException {
        // Children come from the handler rather than from the wrapped folder directly, so the
        // handler decides how the delegate's children are represented.
        return getDelegatingHandler().getChildrens(this);
    }

    public RepositoryDocument getDocument(String relativePath)
        throws IOException {
        return getDelegatingHandler().getChild(this, relativePath);
    }

    /**
     * Deletes through the wrapped folder, with no handler involved.
     */
    public void deleteDocuments()
        throws IOException {
        getFolderDelegator().deleteDocuments();
    }

    public RepositoryDocument create(RepositoryDocumentConfiguration config)
        throws IOException, InvalidDocumentNameException {
        // create converts its result with toDelegating, createDocument with toDelegatingDocument
        // and createFolder with toDelegatingFolder; in each case the result passes through the
        // handler before it is returned.
        RepositoryDocument document = getFolderDelegator().create(config);
        return getDelegatingHandler().toDelegating(document);
    }

    public RepositoryDocument createDocument(String relativePath)
        throws IllegalArgumentException, IOException, InvalidDocumentNameException {
        RepositoryDocument document = getFolderDelegator().createDocument(relativePath);
        return getDelegatingHandler().toDelegatingDocument(document);
    }

    public RepositoryDocument createDocument(String relativePath, boolean tryGetFirst)
        throws IOException {
        RepositoryDocument document = getFolderDelegator().createDocument(relativePath, tryGetFirst);
        return getDelegatingHandler().toDelegatingDocument(document);
    }

    public RepositoryFolder createFolder(String relativePath)
        throws IllegalArgumentException, IOException, InvalidDocumentNameException {
        RepositoryFolder document = getFolderDelegator().createFolder(relativePath);
        return getDelegatingHandler().toDelegatingFolder(document);
    }

    public RepositoryFolder createFolder(String relativePath, boolean tryGetFirst)
        throws IOException {
        RepositoryFolder document = getFolderDelegator().createFolder(relativePath, tryGetFirst);
        return getDelegatingHandler().toDelegatingFolder(document);
    }

    public void deleteDocument(RepositoryDocument doc)
        throws IllegalArgumentException, IOException {
        // Expects a DelegatingDocument; any other document type throws ClassCastException here.
        // The wrapped document is what the delegate folder deletes.
        getFolderDelegator().deleteDocument(((DelegatingDocument)doc).getDelegate());
    }


    /**
     * Repeated here so that overload resolution sees this as a DelegatingFolder rather than a
     * DelegatingDocument when it chooses the visitor's visit method.
     */
    @Override
    public void accept(RepositoryVisitor vis, Object data) {
        vis.visit(this, data);
    }


    public void acceptChildren(RepositoryVisitor vis, Object data) {
        // An IOException from listing the children is wrapped in a RuntimeException, because this
        // method declares no checked exceptions.
        try {
            AbstractFolder.acceptChildren(vis, data, getDocuments());
        }
        catch (IOException exc) {
            throw new RuntimeException(exc);
        }
    }


}
