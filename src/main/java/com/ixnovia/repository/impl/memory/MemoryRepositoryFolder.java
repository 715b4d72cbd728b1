/*
 * An in-memory folder that keeps its children, documents and subfolders alike, in an
 * insertion-ordered map keyed by child name, and keeps its own name, parent and creation date in a
 * MemorySpecificPortion. The create methods build a LazyConfiguration from a path under this
 * folder and an ID from the handler, construct the child with this folder as parent, and register
 * it under its name. Renames go through the portion, which re-keys the parent's map, and deletes
 * remove the entry by the child's current portion name.
 */
package com.ixnovia.repository.impl.memory;

import com.ixnovia.active.Activity;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractFolder;
import com.ixnovia.repository.impl.AbstractRepositoryHandler;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.statemachine.StateMachineException;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MemoryRepositoryFolder extends AbstractFolder implements MemorySpecific {

    /**
     * Maps child name to child object. MemorySpecificPortion reads and writes it directly, and
     * because a rename removes and re-puts the entry, a renamed child moves to the end of the
     * listing order.
     */
    Map docs = new LinkedHashMap();
    MemorySpecificPortion portion;

    public MemoryRepositoryFolder(MemoryRepositoryHandler memoryRepositoryHandler)
            throws StateMachineException, NoSuchActivityException {
        // The root gets an empty ID and the path "/", and its portion has an empty name and a null
        // parent, which is what getParentDocument returns for the root.
        super(memoryRepositoryHandler, new LazyConfiguration("", "/", true));
        portion = new MemorySpecificPortion(this, "", null, new Date());
    }


    /**
     * Used by createFolderInternal; the parent must be a MemoryRepositoryFolder or the cast below
     * throws ClassCastException.
     */
    MemoryRepositoryFolder(RepositoryFolder parent, String name, LazyConfiguration config)
            throws StateMachineException, NoSuchActivityException {
        super(parent.getRepositoryHandler(), config);
        portion = new MemorySpecificPortion(this, name, (MemoryRepositoryFolder) parent, new Date());
    }

    protected RepositoryDocument createDocumentInternal(String name, RepositoryDocumentConfiguration config)
            throws IOException {
        try {
            String path = AbstractRepositoryHandler.constructPath(this, name);
            String id = ((MemoryRepositoryHandler) getRepositoryHandler()).generateID();
            // With no caller configuration a fresh one is made; otherwise the given one is wrapped
            // together with the generated ID and path.
            if (config == null) {
                config = new LazyConfiguration(id, path, true);
            } else {
                config = new LazyConfiguration(id, path, true, config);
            }
            MemoryRepositoryDocument doc = new MemoryRepositoryDocument(this, name, (LazyConfiguration) config);
            // The map put replaces any child already held under the same name.
            docs.put(name, doc);
            return doc;
        } catch (StateMachineException e) {
            throw new RuntimeException(e);
        } catch (NoSuchActivityException e) {
            throw new RuntimeException(e);
        }
    }

    protected RepositoryFolder createFolderInternal(String name, RepositoryDocumentConfiguration config)
            throws IOException {
        try {
            String path = AbstractRepositoryHandler.constructPath(this, name);
            String id = ((MemoryRepositoryHandler) getRepositoryHandler()).generateID();
            if (config == null) {
                config = new LazyConfiguration(id, path, true);
            } else {
                config = new LazyConfiguration(id, path, true, config);
            }
            MemoryRepositoryFolder f = new MemoryRepositoryFolder(this, name, (LazyConfiguration) config);
            docs.put(name, f);
            return f;
        } catch (StateMachineException e) {
            throw new RuntimeException(e);
        } catch (NoSuchActivityException e) {
            throw new RuntimeException(e);
        }
    }

    protected String getNameInternal() {
        return portion.name;
    }

    public String getName() {
        // The GET_NAME activity check applies only here; getNameInternal reads the name without
        // it.
        checkActivity(RepositoryDocumentActivity.GET_NAME);
        return getNameInternal();
    }

    public void setName(String name) throws IOException {
        portion.setName(name);
    }

    protected void deleteDocumentInternal(RepositoryDocument doc) throws IOException {
        // The child must implement MemorySpecific; its portion name is the current key, since
        // renames re-key the map.
        docs.remove(((MemorySpecific) doc).getPortion().name);
    }

    public RepositoryFolder getParentDocument() throws IllegalStateException,
            IOException {
        return portion.parent;
    }

    public Date getModificationDate() {
        // Set when the portion is built; no method in this class updates it.
        return portion.modif;
    }

    // Read
    public synchronized RepositoryDocument getChild(RepositoryFolder parent, String name) throws IOException {
        String path = parent.getPath();
        if (!path.endsWith("/"))
            path += "/";
        path += name;
        // The lookup uses the given parent's map, not this folder's, so the parent must be a
        // MemoryRepositoryFolder.
        return (RepositoryDocument) ((MemoryRepositoryFolder) parent).docs.get(name);
    }

    public synchronized RepositoryDocument[] getDocumentsInternal() throws IOException {
        String parentPath = getPath();
        if (!parentPath.endsWith("/"))
            parentPath += "/";

        // Copies the entries into a new map so the returned array is a snapshot in insertion
        // order; an empty folder yields a zero-length array.
        Map docs = this.docs;
        Map docsMap = new LinkedHashMap();
        for (Iterator iterator = docs.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            docsMap.put(entry.getKey(), entry.getValue());
        }
        return (RepositoryDocument[]) docsMap.values().toArray(
                new RepositoryDocument[docsMap.values().size()]);
    }

    public MemorySpecificPortion getPortion() {
        return portion;
    }

    public MemoryRepositoryHandler getMemoryRepositoryHandler() {
        return (MemoryRepositoryHandler) getRepositoryHandler();
    }

    /**
     * These bridges expose protected AbstractFolder checks to MemorySpecificPortion through the
     * MemorySpecific interface.
     */
    public void checkActivityAccess(Activity act) {
        checkActivity(act);
    }

    public void adjustAnnotationDocsName(String name) throws IOException {
        adjustAnnotDocsNames(name);
    }

    public void checkName(String name) throws IOException {
        super.checkName(name);
    }

}
