package com.ixnovia.repository;

/**
 * Events triggered by sessionGroup.
 */
public interface RepositorySessionGroupListener
{
    /**
     * Fired just before the session group is closing.
     * @param sg The sessionGroup that's closing
     */
    void groupIsClosing(RepositorySessionGroup sg);

    /**
     * Fired when a document selection is added to this set.
     * @param sg The sessionGroup the selection is added to
     * @param selection The selection added
     */
    void selectionAddition(RepositorySessionGroup sg,Selection selection);

    /**
     * Fired when a document selection is removed from this set.
     * @param sg The sessionGroup the selection is removed from
     * @param selection The selection removed
     */    
    void selectionRemoval(RepositorySessionGroup sg,Selection selection);
    
     /**
     * Fired when a repository session is added into the session group.
     * @param sg The sessionGroup the session is added to
     * @param h The repository handler for the added session.
     */
    void sessionAddition(RepositorySessionGroup sg,RepositoryHandler h);

    /**
     * Fired when a repository session had been renamed.
     * @param sg The sessionGroup holding the session
     * @param h The repository handler for the renamed session.
     * @param oldAlias  The old alias
     */
    void sessionRenamed(RepositorySessionGroup sg,RepositoryHandler h,String oldAlias);
    
    
    /**
     * Fired when a repository is removed from the session group.
     * @param sg The sessionGroup the session is removed from
     * @param h The repository handler for the removed session.
     */
    void sessionRemoval(RepositorySessionGroup sg,RepositoryHandler h);

    /**
     * Fired when the current session of the session group changes.
     * @param sg The sessionGroup whose current session changed
     */
    void currentSessionChange(RepositorySessionGroup sg);
    
    /**
     * Fired when the selected document in the session group changes.
     * @param sg The sessionGroup whose current document changed
     */
    void currentDocumentChange(RepositorySessionGroup sg);

    /**
     * Fired when the selected folder in the session group changes.
     * @param sg The sessionGroup whose current folder changed
     */
    void currentFolderChange(RepositorySessionGroup sg);

    /**
     * Fired when the session group document collection is modifid to add a document.
     * @param sg The sessionGroup that's adding the document
     * @param document The document that's added
     */
    void documentAdded(RepositorySessionGroup sg,RepositoryDocument document);

    /**
     * Fired when the session group document collection is modifid to remove a document.
     * @param sg The sessionGroup that's removing the document
     * @param document The document that's removed
     */
    void documentRemoved(RepositorySessionGroup sg,RepositoryDocument document);
    
    /**
     * Checks if this listener is in suspension. When in suspension,
     * this listener will not receive the events of the sessionGroup
     * @return True if the listener is suspended
     */    
    boolean isSuspended();
}
