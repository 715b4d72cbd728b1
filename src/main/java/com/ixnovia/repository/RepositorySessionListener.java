package com.ixnovia.repository;

import com.ixnovia.security.SecuritySessionListener;

import java.util.Map;
import java.util.Set;

/**
 * <p>RepositorySessionListener is the interface that must be implemented by classes that wants to
 *  listens to the repository events. These events are triggered each time something occurs
 * on the repository or on one of its items.</p>
 * <p/>
 * <p> If you need to know when something change in the repository, at a global level or a document
 * level, then register one or several RepositorySessionListener. </p>
 */

public interface RepositorySessionListener extends SecuritySessionListener
{

    /**
     * Called when the repository is closing
     */
    public abstract void closing(RepositoryHandler h);

    /**
     * Called when the user has successfully loged in.
     */
    public abstract void onLogin(RepositoryHandler h);
    
    /**
     * Called when the user logs out of the repository session behind the given handler.
     */
    public abstract void onLogout(RepositoryHandler h);

    /**
     * Called when a new document is set as current document. The current document is the last
     *  selected document in any document viewer.
     */
    public abstract void currentDocumentChange(RepositoryHandler h);

    /**
     * Called when a new folder is set as current folder. The current folder is the last
     * selected folder in any tree view.
     */
    public abstract void currentFolderChange(RepositoryHandler h);

    /**
     * After a document has been added to the document collection.
     *
     * @param d The added Document
     */
    public abstract void documentAdded(RepositoryDocument d);

    /**
     * Before a document has been removed from the document collection.
     *
     * @param d The Document about to be removed
     */
    public abstract void beforeDocumentRemoved(RepositoryDocument d);

    /**
     * After a document has been removed from the document collection.
     *
     * @param f The folder from which the document had been removed.
     * @param name The fully qualified Qname of the document
     */
    public abstract void afterDocumentRemoved(RepositoryFolder f, String name);

    /**
     * Fired when a document annotation is set. This method is called only
     * if a <emphasis>different</emphasis> value is supplied. Assigning the same
     * value doesn't trigger an event.
     *
     * @param d The document in which the annotation had been set.
     * @param name the Qname of the annotation that had been set
     * @param v The newly assigned value
     */
    public abstract void annotationSet(RepositoryDocument d, String name, Object v);

    /**
     * Fired when a document annotation is removed, that is, whe the unset(Qname) method has been
     * called.
     *
     * @param d The document in which the annotation had been removed
     * @param name the Qname of the annotation that had been removed
     */
    public abstract void annotationUnset(RepositoryDocument d, String name);

    /**
     * Before any write of a document content. For most documents, write is made through Document.write method.
     * However for some specialized documents, this may be a different API.
     * @param doc The document to which data are written
     * @param manager The DivertStreamManager handling the written data
     */
    void beginWrite(RepositoryDocument doc, DivertStreamManager manager);


     /**
     * After a document data has been written.
     * @param doc  The document to which data are written
     */
    void endWrite(RepositoryDocument doc);

    /**
     * Returns the bean used to configure this listener.
     */
    public ListenerConfigurator getConfigBean();

    /**
     * Called once the repository behind the given handler is initialized.
     */
    public void onInitialized(RepositoryHandler h);
    
    /**
     * Called on a child lookup by qualified name; the returned document is used in place of the
     * child, so returning the argument unchanged keeps the default result.
     */
    public RepositoryDocument onGetChild(RepositoryFolder f,String qname,RepositoryDocument child);

    /**
     * Called when a folder's children are read; the returned map is used as the folder's children,
     * so return the given map to keep them unchanged.
     */
    public Map onGetChildren(RepositoryFolder f,Map children);

    /**
     * Called when a document's activities are read; the returned set replaces the given one.
     */
    public Set onGetActivities(RepositoryDocument d, Set activities);

    /**
     * Called when a document's name is set; the returned string is the name used.
     */
    public String onSetName(RepositoryDocument d, String currentName);

}
