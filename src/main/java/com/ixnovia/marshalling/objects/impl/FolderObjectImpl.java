/*
 * Represents a repository folder as a marshalled document object, and each constructor checks that
 * any document it ends up holding is a RepositoryFolder. The nested Factory builds instances from
 * folders, from paths resolved through the current repository session, from other folder objects,
 * from data objects or from streams. Visitors reach the folder itself through accept. Its contents
 * reach them through acceptChildren only after setAcceptChildDocument(true), when each direct
 * child is wrapped in a new marshalled object. The flag and the traversal share the instance lock.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.FolderObject;
import com.ixnovia.marshalling.objects.FolderObjectFactory;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.editors.DocumentObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryVisitor;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class FolderObjectImpl extends DocumentObjectImpl implements FolderObject {

    /**
     * Off by default, so a new folder acts as a leaf for visitors.
     */
    private boolean acceptFolderDocuments = false;

    public FolderObjectImpl() {
    }

    /**
     * Unlike the other constructors, this one also rejects a null document, since null fails the
     * RepositoryFolder test.
     */
    public FolderObjectImpl(RepositoryDocument folder) throws RScriptException {
        super(folder);
        if (!(folder instanceof RepositoryFolder))
            throw new RScriptException("Not a folder.");
    }

    /**
     * If the path leaves doc null, the check is skipped and the object has no folder. Only a
     * document that resolves to something other than a folder is rejected.
     */
    public FolderObjectImpl(StringObject path) throws MarshallingException {
        super(path);
        if (doc != null)
            if (!(doc instanceof RepositoryFolder))
                throw new MarshallingException("Path " + path + " does not point to a folder.");
    }

    public FolderObjectImpl(DocumentObject folder) throws MarshallingException {
        super(folder);
        if (doc != null) {
            if (!(doc instanceof RepositoryFolder))
                throw new MarshallingException("Not a folder.");
        }
    }

    public FolderObjectImpl(DocumentLink linkHandler) throws RScriptException {
        super(linkHandler);
        if (doc != null) {
            if (!(doc instanceof RepositoryFolder))
                throw new RScriptException("Not a folder.");
        }
    }

    public Class getObjectFactoryClass() {
        return Factory.class;
    }

    public static Class getFactoryClass() {
        return Factory.class;
    }

    public static class Factory extends AbstractMarshalledObject.Factory implements FolderObjectFactory {

        /**
         * A DataObject as the first argument goes to createFromDataObject. Otherwise className is
         * ignored and the inherited factory builds a FolderObjectImpl from args.
         */
        public Object newObject(String className, Object[] args) throws MarshallingException {
            if ((args.length > 0) && (args[0] instanceof DataObject)) {
                return createFromDataObject((DataObject)args[0]);
            }
            return super.newObject(FolderObjectImpl.class.getName(), args);
        }

        /**
         * Only the first data element is used. No elements gives an empty folder, and a
         * DocumentObject goes to the DocumentObject constructor. Anything else is treated as a
         * path through its string form.
         */
        private FolderObject createFromDataObject(DataObject dobj) throws MarshallingException {
            if (dobj.getData().length == 0) {
                return new FolderObjectImpl();
            }
            if (dobj.getData()[0] instanceof DocumentObject) {
                return new FolderObjectImpl((DocumentObject)dobj.getData()[0]);
            }
            return new FolderObjectImpl(MarshallingUtils.newStringObject(dobj.getData()[0].toString()));
        }

        public String getDefaultClass() {
            return FolderObjectImpl.class.getName();
        }

        public FolderObject newFolderObject() {
            return new FolderObjectImpl();
        }

        /**
         * The RScriptException is logged and replaced by an IllegalArgumentException with the same
         * message. A null doc also takes this route.
         */
        public FolderObject newFolderObject(RepositoryFolder doc) {
            try {
                return new FolderObjectImpl(doc);
            }
            catch (RScriptException e) {
                Log.err(e);
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        /**
         * The path is resolved through the current repository session. An I/O failure, or a result
         * that is null or not a folder, surfaces as MarshallingException.
         */
        public FolderObject newFolderObject(String path) throws MarshallingException {
            try {
                RepositoryDocument doc = RepositoryController.getCurrentSession().getDocument(path);
                return new FolderObjectImpl(doc);
            }
            catch (IOException e) {
                throw new MarshallingException(e);
            }
            catch (RScriptException e) {
                throw new MarshallingException(e);
            }
        }

        /**
         * Built from value's document, so the same folder check and failure handling as the
         * RepositoryFolder overload apply.
         */
        public FolderObject newFolderObject(FolderObject value) {
            try {
                return new FolderObjectImpl(value.getDocument());
            }
            catch (RScriptException e) {
                Log.err(e);
                throw new IllegalArgumentException(e.getMessage());
            }
        }

        public FolderObject newFolderObject(InputStream is) throws MarshallingException {
            Object um = newObject(is);
            if (um instanceof FolderObject)
                return (FolderObject)um;
            else
                throw new MarshallingException("Input stream contains no " + FolderObject.class.getName() + " instance.");
        }

        public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier) throws ObjectEditorException {
            return new DocumentObjectEditor(object, modifier);
        }

    }

    /**
     * Synchronized with acceptChildren, so a change made during a traversal waits until that
     * traversal finishes.
     */
    public synchronized void setAcceptChildDocument(boolean accept) {
        this.acceptFolderDocuments = accept;
    }

    public RepositoryFolder getFolder() {
        return (RepositoryFolder)getDocument();
    }

    public Object accept(Visitor visitor, Object data) {
        Object proxy = getProxyObject();
        if (null == proxy) {
            visitor.visit((FolderObject)this, data);
        }
        else {
            visitor.visit((FolderObject)proxy, data);
        }
        return data;
    }

    /**
     * When the flag is off, or no folder is set, the folder behaves as a leaf.
     */
    public synchronized Object acceptChildren(final Visitor visitor, Object data) {
        // With the flag off or no document held, no child is visited and data is returned
        // unchanged.
        if (!acceptFolderDocuments || doc == null) return data;
        final Visitor fvis = visitor;
        // A new repository visitor is created on each call, so childLayer starts false every time.
        RepositoryVisitor rvis = new RepositoryVisitor() {
            boolean childLayer = false;

            public void visit(RepositoryDocument doc, Object data) {
                // Each plain child document becomes a fresh DocumentObjectImpl dispatched to the
                // caller's visitor.
                DocumentObject docObj = new DocumentObjectImpl(doc);
                docObj.accept(fvis, data);
            }

            public void visit(RepositoryFolder folder, Object data) {
                // The first folder reached is descended into; after that, subfolders are
                // reported as FolderObjects.
                if (!childLayer) {
                    childLayer = true;
                    folder.acceptChildren(this, data);
                }
                else {
                    try {
                        // The new FolderObjectImpl has its child flag off. A visitor that calls
                        // acceptChildren on it, as FindObjectVisitor does, therefore stops there,
                        // and the walk reaches only one level below this folder. A conversion
                        // failure is logged and ends the walk as an IllegalArgumentException.
                        FolderObject folderObj = new FolderObjectImpl(folder);
                        folderObj.accept(fvis, data);
                    }
                    catch (RScriptException e) {
                        Log.err(e);
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }
            }
        };
        // The walk starts at this folder, which is the first folder reached and so is the one
        // whose children are visited.
        doc.accept(rvis, data);
        return data;
    }

}
