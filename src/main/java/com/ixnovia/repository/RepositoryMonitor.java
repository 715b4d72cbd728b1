package com.ixnovia.repository;

import java.util.Properties;

/**
 * Callbacks around document changes; a before method that returns false cancels the change.
 */
public interface RepositoryMonitor
{
    /**
     * Invoked just after creating and before any another method
     */
    void onStart(Properties config);
    
    /** Invoked when the monitored instance is destroyed*/
    void onStop();

    /**
     * Controls if a document name can change and why
     * 
     * @return if false the set method are ignored
     */
    boolean beforeNameSet(RepositoryDocument doc, String newName);

    /**
     * If the set method result is fine the exception is null
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterNameSet(RepositoryDocument doc, Throwable exception);

    /**
     * Controls if a document content can change and why
     * 
     * @return if false the set method are ignored
     */
    boolean beforeContentModified(RepositoryDocument doc, byte[] data);

    /**
     * If the set method result is fine the exception is null
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterContentModified(RepositoryDocument doc, Throwable exception);
    
    /**
     * Controls if the document can be deleted and why
     * 
     * @return if false the set method are ignored
     */
    boolean beforeDocumentDeleted(RepositoryDocument doc);
    
    /**
     * If the set method result is fine the exception is null
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterDocumentDeleted(Throwable exception);
    
    /**
     * Controls if the document represented by the path can be created and why
     * 
     * @return if false the set method are ignored
     */
    boolean beforeDocumentCreated(RepositoryFolder parentFolder, String path, boolean isFolder);
    
    /**
     * If the set method result is fine the exception is null
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterDocumentCreated(RepositoryDocument doc, Throwable exception);
    
    /**
     * Controls if the <code>session</code> can format its repository and why
     * 
     * @return if false the set method are ignored
     */
    boolean beforeFormat(RepositoryHandler session);
    
    /**
     * If the set method result is fine the exception is null
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterFormat(RepositoryHandler session, Throwable exception);
    
    /**
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterDocumentAddedToHierarchy(RepositoryFolder parentFolder, RepositoryDocument doc, Throwable exception);
    
    /**
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterDocumentRemovedFromHierarchy(RepositoryFolder parentFolder, String path, Throwable exception);
    
    /**
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterDocumentRenamedInHierarchy(RepositoryFolder parentFolder, RepositoryDocument doc, Throwable exception);
    
    /**
     * @param exception if not null it indicates that monitored set method throws the Throwable
     */
    void afterDocumentTouchedInHierarchy(RepositoryFolder parentFolder, RepositoryDocument doc, Throwable exception);
}
