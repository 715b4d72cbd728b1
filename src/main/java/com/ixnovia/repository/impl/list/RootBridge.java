/*
 * Serves as the bridge for the root folder of a list repository. The root has an empty name, no
 * content, a size of zero and no annotations, and it refuses to create children. Its children are
 * the entries the document collection provider returns. The first getDocuments call asks the
 * provider, wraps each entry through the DocumentFactory with its position as the SpecData index,
 * and keeps the resulting array. Later calls and getDocument reuse that array, and deleteDocument
 * removes a child both from its delegate's parent and from the array.
 */
package com.ixnovia.repository.impl.list;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.bridge.BridgedDocument;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryFolder;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryHandler;
import com.ixnovia.repository.impl.bridge.DocumentBridge;
import com.ixnovia.repository.impl.bridge.DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class RootBridge implements DocumentBridge {

	/**
	 * Set once at construction and always reported as the modification date.
	 */
	private final java.util.Date date = new java.util.Date ();

	private final DocumentFactory documentFactory;

	private final BridgedRepositoryFolder thisDoc;

	/**
	 * Null until the first getDocuments call. After that, only deleteDocument replaces it.
	 */
	private RepositoryDocument[] docs;

	private final DocumentCollectionProvider docProvider;

	/** Create a new RootBridge object. */
	public RootBridge(BridgedRepositoryFolder thisDoc,
			DocumentFactory documentFactory, DocumentCollectionProvider docProvider) {
		super();
		this.thisDoc = thisDoc;
		this.documentFactory = documentFactory;
		this.docProvider = docProvider;
	}

	public String getName() {
		return "";
	}


	public void setName(String name) throws IOException {
	}

	public Date getModificationDate() {
		return date;
	}

	public InputStream getInputStream() throws IOException {
		return null;
	}

	
	public OutputStream getOutputStream(boolean append) {		
		return null;
	}


	public Object beforeDocumentCreated(String childName) throws IOException {
		// Throws before anything is created, which is why the after-creation hooks below are
		// empty.
		throw new IOException ("List repository does not allow to create documents");		
	}


	public void afterDocumentCreated(String childName,
			RepositoryDocument childDoc, Object specificData)
			throws IOException {

	}


	public Object beforeFolderCreated(String childName) throws IOException {
		throw new IOException ("List repository does not allow to create folders");		
	}
		

	public void afterFolderCreated(String childName,
			RepositoryFolder childDoc, Object specificData)
			throws IOException {
	}

	public RepositoryDocument[] getDocuments() throws IOException {
		if (docs==null) {
			// The repository handler must be a BridgedRepositoryHandler. The provider receives it
			// as its session.
			java.util.Collection col = docProvider.getDocuments((BridgedRepositoryHandler)thisDoc.getRepositoryHandler());
			java.util.ArrayList wrappers = new java.util.ArrayList ();
			int i=0;
			for (java.util.Iterator it = col.iterator();it.hasNext();) {
				DocumentCollectionProvider.Entry listDocEntry = (DocumentCollectionProvider.Entry)it.next();
				// The index counts entries in provider order starting at 0; for example, the third
				// entry gets 2.
				SpecData specificData = new SpecData (i, listDocEntry);
				RepositoryDocument wrapper;
				if (listDocEntry.getDocument() instanceof RepositoryFolder) {
					// Folder entries become folder wrappers, so they can be listed through a
					// ListBridge.
					wrapper = documentFactory.createFolderInstance (thisDoc, specificData.getDocumentName(), specificData);		
				} else {
					wrapper = documentFactory.createDocumentInstance (thisDoc, specificData.getDocumentName(), specificData);		
				}
				wrappers.add (wrapper);					
				i++;
			}
			docs = (RepositoryDocument[])wrappers.toArray(new RepositoryDocument[wrappers.size ()]);
		}
		return docs;
	}

	
	public void deleteDocument(RepositoryDocument doc) throws IOException {
		RepositoryDocument del = ((ListBridge)((BridgedDocument)doc).getBridge()).getDelegate();
		// Deletes the underlying document from its own parent, which need not be this root. The
		// child's bridge must be a ListBridge.
		del.getParentDocument().deleteDocument (del);
		// Requires that getDocuments has already run. The array is rebuilt one slot shorter
		// without doc, and entries are compared by identity.
		RepositoryDocument newDocs[] = new RepositoryDocument [docs.length-1];
		int index=0;
		for (int i=0;i<docs.length;i++) {
			RepositoryDocument d = docs[i];
			if (d!=doc) {
				newDocs[index] = d;
				index++;
			}
		}
		this.docs = newDocs;
	}

	
	public RepositoryDocument getDocument(String childName) throws IOException {
		// Searches the cached list by name, loading it on first use, and returns the first match.
		RepositoryDocument[] dd = getDocuments();
		for (int i=0;i<dd.length;i++) {
			RepositoryDocument d = dd[i];
			if (d.getName().equals(childName)) {
				return d;
			}
		}
		return null;
	}

	
	public long getSize() {
		return 0;
	}

	public Object getAnnotation(String namespace) {
		return null;
	}

	public RepositoryDocument getAnnotationDocument(String namespace, boolean create) {
		return null;
	}

	public String[] getNamespaces() {
		return new String[0];
	}


	public DocumentCollectionProvider getDocumentCollectionProvider() {
		return this.docProvider;
	}


}
