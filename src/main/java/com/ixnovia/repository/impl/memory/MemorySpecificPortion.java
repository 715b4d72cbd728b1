/*
 * Holds the state the in-memory implementation keeps beside AbstractDocument: name, parent folder,
 * date, size and the owning entity. setName is the rename path: it checks SET_NAME access and the
 * new name through the entity, lets handler listeners replace the name, renames annotation
 * documents, re-keys the entry in the parent's map, then rewrites the full path of the entity and,
 * recursively, of each descendant.
 */
package com.ixnovia.repository.impl.memory;

import com.ixnovia.repository.RepositoryDocumentActivity;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.repository.util.RepositoryUtils;

import java.io.IOException;
import java.util.Date;

/**
 * Class that holds memory-specific material of this impl. It's purpose is to hold information about
 * repository entities that are not contained in <code>AbstractDocument</code>.
 */
class MemorySpecificPortion {

    String name;
    MemoryRepositoryFolder parent;
    AbstractDocument document;
    Date modif;
    /**
     * Starts at -1; no method in this class changes it.
     */
    public long size = -1;

    /**
     * Ctor with initialization.
     */
    public MemorySpecificPortion(AbstractDocument document, String name, MemoryRepositoryFolder parent, Date modif) {
        this.name = name;
        this.parent = parent;
        this.modif = modif;
        this.document = document;
    }

    /**
     * Needs a non-null parent; for the root, whose parent is null, the re-keying step throws
     * NullPointerException.
     */
    void setName(String name) throws IOException {

        ((MemorySpecific) document).checkActivityAccess(RepositoryDocumentActivity.SET_NAME);
        ((MemorySpecific) document).checkName(name);
        // The name returned by the listeners replaces the requested one and is used by every later
        // step.
        name = ((MemoryRepositoryHandler) document.getRepositoryHandler()).fireOnSetName(document, name);
        // The annotation documents are found by the old name, so they are renamed first.
        ((MemorySpecific) document).adjustAnnotationDocsName(name);

        // The old key must be removed before this.name is overwritten, or the stale entry would
        // stay in the map.
        parent.docs.remove(this.name);
        this.name = name;
        parent.docs.put(this.name, document);

        RepositoryDocumentConfiguration config = (RepositoryDocumentConfiguration) document.getConfiguration();
        String fullPath = RepositoryUtils.concatPaths(parent.getPath(), name);
        config.setFullPath(fullPath);
        updateDescendantPaths(document, fullPath);

    }

    /**
     * Does nothing for documents; for a folder, each child's path is built from the new parent
     * path and its map key, depth-first.
     */
    private static void updateDescendantPaths(AbstractDocument doc, String path) {
        if (!(doc instanceof MemoryRepositoryFolder)) {
            return;
        }
        MemoryRepositoryFolder folder = (MemoryRepositoryFolder) doc;
        for (Object key : folder.docs.keySet()) {
            AbstractDocument child = (AbstractDocument) folder.docs.get(key);
            String childPath = RepositoryUtils.concatPaths(path, (String) key);
            ((RepositoryDocumentConfiguration) child.getConfiguration()).setFullPath(childPath);
            updateDescendantPaths(child, childPath);
        }
    }

}
