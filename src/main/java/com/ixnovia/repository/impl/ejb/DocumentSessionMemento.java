/*
 * Serializable handle to a server-side document that keeps the document's link and the id read
 * from it. newStub turns the handle into a client-side stub bound to a given handler, choosing a
 * folder or document stub from the link.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.LazyConfiguration;
import com.ixnovia.statemachine.StateMachineException;

import java.io.Serializable;

public class DocumentSessionMemento implements Serializable {
	
	private final Object docId;
	private final DocumentLink serverSideLink;

	public DocumentSessionMemento(final DocumentLink serverSideLink) {
		// The id is read once here, so getId keeps returning that value even if the link's id
		// changes later.
		this.docId = serverSideLink.getId();
		this.serverSideLink = serverSideLink;
	}

	public Object getId() {
		return this.docId;
	}

	public RepositoryDocument newStub(final RepositoryHandlerStub session) {
		try {
			// The link's folder flag picks both the stub class and the boolean passed to
			// LazyConfiguration; both branches build the configuration from the same id and path.
			if (serverSideLink.isFolderLink()) {
				final LazyConfiguration conf = new LazyConfiguration(docId,serverSideLink.getPath(),true);
				return new RepositoryFolderStub(this,session,conf);
			} else {
				final LazyConfiguration conf = new LazyConfiguration(docId,serverSideLink.getPath(),false);
				return new RepositoryDocumentStub(this,session,conf);
			}
		} catch (final StateMachineException e) {
			// Checked failures from building the stub are rethrown unchecked, keeping newStub free
			// of checked exceptions.
			throw new RuntimeException(e);
		} catch (final NoSuchActivityException e) {
			throw new RuntimeException(e);
		}
	}

	public DocumentLink getLink() {
		return this.serverSideLink;
	}
	
}
