/*
 * Folders of a bridged repository, each owning one bridge from the handler's bridge factory; the
 * root gets a root bridge, and other folders get one the way documents do. Children are created
 * through createChild, which builds a configuration with a generated id and the child's path, then
 * constructs a BridgedRepositoryFolder or a BridgedRepositoryDocument. Listing, lookup and
 * deletion go straight to a bridge. Name, size, date and annotations are answered from this
 * folder's bridge, as in the document class.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.statemachine.StateMachineException;

import java.io.IOException;
import java.util.Date;

/**
 * This folder implementation uses given document bridge factory
 * to create the underlying document implementations.
 */
public class BridgedRepositoryFolder extends AbstractFolder implements DocumentFactory, BridgedDocument {

    /**
     * Root folder constructor.
     */
    public BridgedRepositoryFolder(BridgedRepositoryHandler session) throws NoSuchActivityException, StateMachineException, DocumentBridgeFactory.CannotCreateBridgeTrauma {
        // The root's configuration uses / as both id and path, marks it a folder and takes the
        // factory's force-security flag.
        super(session, new BridgedDocumentConfiguration("/", "/", true,
                session.getBridgeFactory().getForceSecurity()));
        // name and parent stay null at the root; getName reads the bridge.
        name = null;
        parent = null;
        bridge = session.getBridgeFactory().createRootBridge(session, this, this);
    }

    public BridgedRepositoryFolder(BridgedRepositoryFolder parent,
                            BridgedDocumentConfiguration config,
                            String docName, Object specificData) throws NoSuchActivityException, StateMachineException, DocumentBridgeFactory.CannotCreateBridgeTrauma {
        super(parent.getRepositoryHandler(), config);
        name = null;
        this.parent = parent;
        // A document passes its parent in the third position, whereas a folder passes itself there
        // and again as the fourth argument.
        bridge = ((BridgedRepositoryHandler) session).getBridgeFactory().createBridge(
                (BridgedRepositoryHandler) parent.getRepositoryHandler(), parent, this, this, docName, specificData);
    }

    /**
     * The parent argument is not used, so the child is always created under this folder; because
     * specificData is given, the bridge's before and after hooks are skipped when it is non-null.
     */
    public BridgedRepositoryDocument createDocumentInstance(RepositoryFolder parent, String name, Object specificData) throws IOException {
        return (BridgedRepositoryDocument) createChild(name, null, false, specificData);
    }

    public BridgedRepositoryFolder createFolderInstance(RepositoryFolder parent, String name, Object specificData) throws IOException {
        return (BridgedRepositoryFolder) createChild(name, null, true, specificData);
    }

    /**
     * specificData is null here, so createChild runs the bridge's creation hooks.
     */
    protected RepositoryDocument createDocumentInternal(String name, RepositoryDocumentConfiguration config) throws IOException {
        return createChild(name, config, false, null);
    }

    protected RepositoryFolder createFolderInternal(String name, RepositoryDocumentConfiguration config) throws IOException {
        return (RepositoryFolder) createChild(name, config, true, null);
    }

    private RepositoryDocument createChild(String name, RepositoryDocumentConfiguration config, boolean folder, Object specificData) throws IOException {
        try {
            String path = AbstractRepositoryHandler.constructPath(this, name);
            Object id = IDGenerator.generateId(name);
            // Without a given configuration a fresh one is made; with one, it becomes the delegate
            // of the new one, so the child always gets a BridgedDocumentConfiguration with its own
            // id, path, folder flag and the factory's force-security setting.
            if (config==null) {
                config = new BridgedDocumentConfiguration(id, path, folder,
                        ((BridgedRepositoryHandler) getRepositoryHandler()).getBridgeFactory().getForceSecurity());
            } else {
                config = new BridgedDocumentConfiguration(id, path, folder, config,
                        ((BridgedRepositoryHandler) getRepositoryHandler()).getBridgeFactory().getForceSecurity());
            }
            // A null specificData means a new item: beforeFolderCreated supplies the data, the
            // folder is built with it, then afterFolderCreated receives the finished folder. With
            // non-null data neither hook runs.
            if (folder) {
                Object sd = specificData;
                if (specificData==null) {
                    sd = bridge.beforeFolderCreated(name);
                }
                BridgedRepositoryFolder f = new BridgedRepositoryFolder(this, (BridgedDocumentConfiguration) config, name, sd);
                if (specificData==null) {
                    bridge.afterFolderCreated(name, f, sd);
                }
                return f;
            } else {
                // The same sequence for documents, using the document hooks.
                Object sd = specificData;
                if (specificData==null) {
                    sd = bridge.beforeDocumentCreated(name);
                }
                BridgedRepositoryDocument doc = new BridgedRepositoryDocument(this, (BridgedDocumentConfiguration) config, name, sd);
                if (specificData==null) {
                    bridge.afterDocumentCreated(name, doc, sd);
                }
                return doc;
            }
        } catch (StateMachineException e) {
            // Checked construction errors are rethrown unchecked, so IOException stays the only
            // declared exception.
            throw new RuntimeException(e);
        } catch (NoSuchActivityException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletion goes to the bridge of the document's own parent, which need not be this folder; a
     * parent that is not a BridgedRepositoryFolder fails the cast.
     */
    protected void deleteDocumentInternal(RepositoryDocument doc) throws IOException {
        ((BridgedRepositoryFolder)doc.getParentDocument()).getBridge().deleteDocument(doc);
    }

    protected RepositoryDocument[] getDocumentsInternal() throws IOException {
        return bridge.getDocuments();
    }

    protected RepositoryDocument getChild(RepositoryFolder parent, String childName) throws IOException {
        // Lookup uses the given parent's bridge rather than this folder's.
        return ((BridgedRepositoryFolder)parent).bridge.getDocument(childName);
    }

    public String getName() {
        return bridge.getName();
    }

    public void setName(String name) throws IOException {
        // Only the bridge is renamed; unlike the document's setNameInternal, no inherited rename
        // step runs.
        bridge.setName(name);
    }

    protected String getNameInternal() {
        return bridge.getName();
    }

    public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
        return parent;
    }

    public long getSize() {
        return bridge.getSize();
    }

    public Date getModificationDate() {
        return bridge.getModificationDate();
    }

    public DocumentBridge getBridge() {
        return bridge;
    }

    public Object getAnnotation() {
        // The same fallback as in the document: the bridge's annotation first, then the inherited
        // storage when the bridge returns null.
        Object annot = bridge.getAnnotation(null);
        if (annot==null) {
            return super.getAnnotation();
        }
        return annot;
    }

    public Object getAnnotation(String namespace) {
        Object annot = bridge.getAnnotation(namespace);
        if (annot==null) {
            return super.getAnnotation(namespace);
        }
        return annot;
    }

    public RepositoryDocument getAnnotationDocument(boolean create) throws IOException {
        RepositoryDocument annotDoc = bridge.getAnnotationDocument(null, create);
        if (annotDoc==null) {
            return super.getAnnotationDocument(create);
        }
        return annotDoc;
    }

    public RepositoryDocument getAnnotationDocument(String namespace, boolean create) throws IOException {
        RepositoryDocument annotDoc = bridge.getAnnotationDocument(namespace, create);
        if (annotDoc==null) {
            return super.getAnnotationDocument(namespace, create);
        }
        return annotDoc;
    }

    /**
     * Returns the namespaces computed by CommonPart from the inherited ones.
     */
    public String[] getNamespaces() {
        return CommonPart.getNamespaces(this, super.getNamespaces());
    }

    private final BridgedRepositoryFolder parent;
    private final DocumentBridge bridge;
}
