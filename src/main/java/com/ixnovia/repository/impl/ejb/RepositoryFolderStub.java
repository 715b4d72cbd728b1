/*
 * Client-side folder that keeps a RepositoryDocumentStub for the same memento, both as the holder
 * of that memento and for name, parent and modification date. Listing, lookup, creation and
 * deletion each make one proxy call with that memento. Each DocumentSessionMemento that comes back
 * is turned into a stub through newStub, so the server decides whether a document or a folder stub
 * results. The inherited internal create and delete hooks throw if they are reached.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryDocumentConfiguration;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.AbstractFolder;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.statemachine.StateMachineException;

import java.io.IOException;
import java.util.Date;

public class RepositoryFolderStub extends AbstractFolder {

	/**
	 * Built with the same memento, session and config as this folder; its caches back
	 * getNameInternal, getParentDocument and getModificationDate.
	 */
	final RepositoryDocumentStub delegate;

	public RepositoryFolderStub(DocumentSessionMemento memento, RepositoryHandlerStub session, LazyConfiguration config) throws StateMachineException, NoSuchActivityException {
		super(session, config);
		this.delegate = new RepositoryDocumentStub(memento, session, config);
	}

	public RepositoryDocument[] getDocumentsInternal() throws IOException {
		// A single remote call returns all child mementos; an empty array gives an empty result.
		DocumentSessionMemento[] mems = ((RepositoryHandlerStub) session).getProxy().getDocuments(delegate.memento);
		RepositoryDocument[] docs = new RepositoryDocument[mems.length];
		for (int i = 0; i < mems.length; i++) {
			// Children are rebuilt as fresh stubs on every listing, so their cached fields do not
			// carry over between calls.
			docs[i] = mems[i].newStub(((RepositoryHandlerStub) session));
		}
		return docs;
	}

	public RepositoryDocument getChild(RepositoryFolder parent, String childName) throws IOException {
		// parent must be a RepositoryFolderStub, or the cast throws ClassCastException; the lookup
		// then uses parent's memento, not this folder's.
		return ((RepositoryFolderStub) parent).getChild(childName);
	}

	private RepositoryDocument getChild(String childName) throws IOException {
		DocumentSessionMemento mem = ((RepositoryHandlerStub) session).getProxy().getChild(delegate.memento, childName);
		// A null memento means there is no child of that name, reported as null rather than as an
		// exception.
		if (mem == null) {
			return null;
		}
		return mem.newStub(((RepositoryHandlerStub) session));
	}

	public RepositoryDocument getDocument(String relativePath) throws IOException {
		DocumentSessionMemento mem = ((RepositoryHandlerStub) session).getProxy().getDocument(delegate.memento, relativePath);
		if (mem == null) {
			return null;
		}
		return mem.newStub(((RepositoryHandlerStub) session));
	}

	public void deleteDocuments() throws IOException {
		((RepositoryHandlerStub) session).getProxy().deleteDocuments(delegate.memento);
	}

	/**
	 * Renames on the server through the delegate's memento.
	 */
	public void setName(String name) throws IOException {
		((RepositoryHandlerStub) session).getProxy().setName(delegate.memento, name);
	}

	public RepositoryDocument create(RepositoryDocumentConfiguration config) throws IOException {
		DocumentSessionMemento mem = ((RepositoryHandlerStub) session).getProxy().create(delegate.memento, config);
		// The server builds the entry from the configuration and answers with its memento.
		return mem.newStub(((RepositoryHandlerStub) session));
	}

	public RepositoryDocument createDocument(String relativePath) throws IOException {
		DocumentSessionMemento mem = ((RepositoryHandlerStub) session).getProxy().createDocument(delegate.memento, relativePath);
		return mem.newStub(((RepositoryHandlerStub) session));
	}

	public RepositoryFolder createFolder(String relativePath) throws IOException {
		DocumentSessionMemento mem = ((RepositoryHandlerStub) session).getProxy().createFolder(delegate.memento, relativePath);
		// The cast requires the server's memento to produce a folder stub.
		return (RepositoryFolder) mem.newStub(((RepositoryHandlerStub) session));
	}

	protected RepositoryDocument createDocumentInternal(String name, RepositoryDocumentConfiguration config) throws IOException {
		// Creation and deletion go through the overridden public methods and the proxy; this hook
		// and the two below throw when called.
		throw new RuntimeException("shouldn't be here");
	}

	protected RepositoryFolder createFolderInternal(String name, RepositoryDocumentConfiguration config) throws IOException {
		throw new RuntimeException("shouldn't be here");
	}

	protected void deleteDocumentInternal(RepositoryDocument doc) throws IOException {
		throw new RuntimeException("shouldn't be here");
	}

	public void deleteDocument(RepositoryDocument doc) throws IllegalArgumentException, IOException {
		// If the entry being deleted is the handler's current document or folder, this folder
		// becomes current first, so the handler does not keep pointing at the deleted entry.
		if (doc.equals(getRepositoryHandler().getCurrentDocument()) || doc.equals(getRepositoryHandler().getCurrentFolder())) {
			getRepositoryHandler().setCurrentDocument(this);
		}
		// The child is named by its id under this folder's memento; NoSuchActiveException is
		// wrapped unchecked, and RemoteException leaves as IOException.
		try {
			((RepositoryHandlerStub) session).getProxy().deleteDocument(delegate.memento, doc.getId());
		} catch (NoSuchActiveException e) {
			throw new RuntimeException(e);
		}
	}

	protected String getNameInternal() {
		return delegate.getNameInternal();
	}

	public RepositoryFolder getParentDocument() throws IllegalStateException, IOException {
		return delegate.getParentDocument();
	}

	public Date getModificationDate() {
		return delegate.getModificationDate();
	}

}
