/*
 * Repository monitor that vetoes nothing and only writes debug log lines. Each before-hook logs
 * the document id and the proposed change, then returns true. Each after-hook logs the document id
 * and the Throwable it receives, which prints as "null" when none is passed. Document ids come
 * from getDocumentId, which calls getId on the document or folder.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.RepositoryMonitor;
import com.ixnovia.util.Log;

import java.util.Properties;

public class DefaultRepositoryMonitor implements RepositoryMonitor {

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#onStart(java.util.Properties)
     */
    public void onStart(Properties props) {
        // The Properties argument is ignored.
        Log.deb("Repository monitor:started");

    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#onStop()
     */
    public void onStop() {
        Log.deb("Repository monitor:stopped");

    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#beforeNameSet(com.ixnovia.repository.RepositoryDocument, java.lang.String)
     */
    public boolean beforeNameSet(RepositoryDocument doc, String newName) {
        // Returns true for every rename; the new name is only logged.
        Log.deb("Repository monitor:beforeNameSet:doc=" + this.getDocumentId(doc) + ":newName=" + newName);
        return true;
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterNameSet(com.ixnovia.repository.RepositoryDocument, java.lang.Throwable)
     */
    public void afterNameSet(RepositoryDocument doc, Throwable throwable) {
        Log.deb("Repository monitor:afterNameSet:doc=" + this.getDocumentId(doc) + ":throwable=" + throwable);

    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#beforeContentModified(com.ixnovia.repository.RepositoryDocument, byte[])
     */
    public boolean beforeContentModified(RepositoryDocument doc, byte[] newContent) {
        // The new content bytes are not logged or inspected, only the document id.
        Log.deb("Repository monitor:beforeContentModified:doc=" + this.getDocumentId(doc));
        return true;
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterContentModified(com.ixnovia.repository.RepositoryDocument, java.lang.Throwable)
     */
    public void afterContentModified(RepositoryDocument doc, Throwable throwable) {
        Log.deb("Repository monitor:afterContentModified:doc=" + this.getDocumentId(doc) + ":throwable=" + throwable);

    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#beforeDocumentDeleted(com.ixnovia.repository.RepositoryDocument)
     */
    public boolean beforeDocumentDeleted(RepositoryDocument doc) {
        // Always returns true after logging the id of the document to be deleted.
        Log.deb("Repository monitor:beforeDocumentDeleted:doc=" + this.getDocumentId(doc));
        return true;
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterDocumentDeleted(java.lang.Throwable)
     */
    public void afterDocumentDeleted(Throwable throwable) {
        // Only the Throwable is logged, because this hook receives no document.
        Log.deb("Repository monitor:afterDocumentDeleted:throwable=" + throwable);

    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#beforeDocumentCreated(com.ixnovia.repository.RepositoryFolder, java.lang.String, boolean)
     */
    public boolean beforeDocumentCreated(RepositoryFolder parent, String name, boolean folder) {
        // The parent folder is passed to getDocumentId, so it must be non-null. The new document's
        // name and folder flag are logged as given.
        Log.deb("Repository monitor:beforeDocumentCreated:parent=" + this.getDocumentId(parent) + ":name=" + name + ":folder=" + folder);
        return true;
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterDocumentCreated(com.ixnovia.repository.RepositoryDocument, java.lang.Throwable)
     */
    public void afterDocumentCreated(RepositoryDocument createdDoc, Throwable throwable) {
        Log.deb("Repository monitor:afterDocumentCreated:doc=" + this.getDocumentId(createdDoc) + ":throwable=" + throwable);
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#beforeFormat(com.ixnovia.repository.RepositoryHandler)
     */
    public boolean beforeFormat(RepositoryHandler rep) {
        // The RepositoryHandler is not used, and the method always returns true.
        Log.deb("Repository monitor:beforeFormat");
        return true;
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterFormat(com.ixnovia.repository.RepositoryHandler, java.lang.Throwable)
     */
    public void afterFormat(RepositoryHandler rep, Throwable throwable) {
        Log.deb("Repository monitor:afterFormat:throwable=" + throwable);
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterDocumentAddedToHierarchy(com.ixnovia.repository.RepositoryFolder, com.ixnovia.repository.RepositoryDocument, java.lang.Throwable)
     */
    public void afterDocumentAddedToHierarchy(RepositoryFolder parent, RepositoryDocument movedDoc, Throwable throwable) {
        // The log text uses the prefix "onDocumentAddedToHierarchy" rather than the method name;
        // the three hierarchy hooks below follow the same pattern.
        Log.deb("Repository monitor:onDocumentAddedToHierarchy:parent=" + this.getDocumentId(parent) + ":doc=" + this.getDocumentId(movedDoc) + ":throwable=" + throwable);
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterDocumentRemovedFromHierarchy(com.ixnovia.repository.RepositoryFolder, java.lang.String, java.lang.Throwable)
     */
    public void afterDocumentRemovedFromHierarchy(RepositoryFolder parent, String removedDocPath, Throwable throwable) {
        Log.deb("Repository monitor:onDocumentRemovedFromHierarchy:parent=" + this.getDocumentId(parent) + ":path=" + removedDocPath + ":throwable=" + throwable);

    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterDocumentRenamedInHierarchy(com.ixnovia.repository.RepositoryFolder, com.ixnovia.repository.RepositoryDocument, java.lang.Throwable)
     */
    public void afterDocumentRenamedInHierarchy(RepositoryFolder parent, RepositoryDocument doc, Throwable throwable) {
        Log.deb("Repository monitor:onDocumentRenamedInHierarchy:parent=" + this.getDocumentId(parent) + ":doc=" + this.getDocumentId(doc) + ":throwable=" + throwable);
    }

    /* (non-Javadoc)
     * @see com.ixnovia.repository.RepositoryMonitor#afterDocumentTouchedInHierarchy(com.ixnovia.repository.RepositoryFolder, com.ixnovia.repository.RepositoryDocument, java.lang.Throwable)
     */
    public void afterDocumentTouchedInHierarchy(RepositoryFolder parent, RepositoryDocument doc, Throwable throwable) {
        Log.deb("Repository monitor:onDocumentTouchedInHierarchy:parent=" + this.getDocumentId(parent) + ":doc=" + this.getDocumentId(doc) + ":throwable=" + throwable);
    }

    /**
     * Calls getId directly, so a null document or folder causes a NullPointerException in
     * whichever hook passed it.
     */
    private Object getDocumentId(RepositoryDocument doc) {
        return doc.getId();
    }

}
