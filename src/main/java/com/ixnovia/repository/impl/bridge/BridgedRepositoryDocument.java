/*
 * Each document owns one bridge, made by the handler's bridge factory at construction. Name, size,
 * date, content streams and annotations are answered from that bridge. Streams from the bridge are
 * wrapped in the inherited filter chains before they are handed out. Annotation lookups ask the
 * bridge first and use the inherited annotation storage only when the bridge returns null.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractDocument;
import com.ixnovia.statemachine.StateMachineException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * This is the document implementation used by the bridge handler.
 * The document delegates its operations to the bridge.
 */
public class BridgedRepositoryDocument extends AbstractDocument implements BridgedDocument {

    public BridgedRepositoryDocument(BridgedRepositoryFolder parent,
                              BridgedDocumentConfiguration config,
                              String docName, Object specificData) throws NoSuchActivityException, StateMachineException, DocumentBridgeFactory.CannotCreateBridgeTrauma {
        super(parent.getRepositoryHandler(), config);
        // name stays null; getNameInternal serves the name from the bridge instead.
        name = null;
        this.parent = parent;
        // The handler must be a BridgedRepositoryHandler, otherwise the cast fails; the parent is
        // passed twice, followed by this document.
        bridge = ((BridgedRepositoryHandler)session).getBridgeFactory().createBridge(
                (BridgedRepositoryHandler)session, parent, parent, this, docName, specificData);
    }

    protected String getNameInternal() {
        return bridge.getName();
    }

    protected void setNameInternal(String newName) throws IOException {
        bridge.setName(newName);
        // The bridge is renamed first; if it throws, the inherited rename is never reached.
        super.setNameInternal(newName);
    }

    public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
        return parent;
    }

    public InputStream getInputStream() throws IOException {
        // Reads pass through an input filter chain built on each call around the bridge's raw
        // stream.
        return getFilterManager().createInputChain().doInputFilter(bridge.getInputStream());
    }

    public OutputStream getOutputStream() throws IOException {
        // Same as getOutputStream(false): the bridge is asked for a non-appending stream.
        return getFilterManager().createOutputChain().doOutputFilter(bridge.getOutputStream(false));
    }

    public OutputStream getOutputStream(boolean append) throws IOException {
        return getFilterManager().createOutputChain().doOutputFilter(bridge.getOutputStream(append));
    }

    public Date getModificationDate() {
        return bridge.getModificationDate();
    }

    public long getSize() {
        return bridge.getSize();
    }

    public DocumentBridge getBridge() {
        return bridge;
    }

    public Object getAnnotation() {
        // A null namespace selects the default annotation; a null from the bridge falls back to
        // the inherited lookup, so the bridge can override per namespace.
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
