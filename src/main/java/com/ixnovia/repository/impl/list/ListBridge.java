/*
 * Bridges one child of a list repository to its delegate document, which is taken from the
 * SpecData entry. The name comes from SpecData, while content, dates, size, namespaces and
 * annotation documents are forwarded to the delegate. Annotations in the entry's extra map take
 * precedence over the delegate's. Listing and looking up children turns the delegate folder's
 * children into bridged documents through the DocumentFactory. The results are kept in a cache
 * keyed by name, which also records children created under this bridge.
 */
package com.ixnovia.repository.impl.list;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.bridge.BridgedDocument;
import com.ixnovia.repository.impl.bridge.DocumentBridge;
import com.ixnovia.repository.impl.bridge.DocumentFactory;

import java.io.IOException;

public class ListBridge implements DocumentBridge{

	
	private final RepositoryDocument delegate;
	
	/**
	 * Cache of bridged children by name, kept in insertion order. getDocuments prunes it to the
	 * delegate's current child names.
	 */
	private final java.util.Map docsCache = new java.util.LinkedHashMap ();

	private final DocumentFactory documentFactory;

	private final RepositoryDocument thisDoc;

	private final SpecData specData;

	/** Create a new ListBridge object. */
	public ListBridge(DocumentFactory documentFactory,
			RepositoryDocument thisDoc,
			SpecData specData) {
		super();
		this.documentFactory = documentFactory;
		this.thisDoc = thisDoc;
		this.specData = specData;
		// Fixed at construction. Content calls go to this document and do not go back to SpecData.
		this.delegate = specData.getDelegateEntry().getDocument();
	}

	
	public String getName() {
		return specData.getDocumentName();
	}

	public void setName(String name) throws IOException {
		// Renames the delegate only; cache keys are not changed.
		delegate.setName(name);
	}
	

	public java.util.Date getModificationDate() {
		return delegate.getModificationDate();
	}

	public java.io.InputStream getInputStream() throws IOException {
		return delegate.getInputStream();
	}

	public java.io.OutputStream getOutputStream(boolean append) throws IOException {
		// The append flag is passed on to the delegate.
		return delegate.getOutputStream(append);
	}

	public Object beforeDocumentCreated(String childName) throws IOException {
		// Creation goes to thisDoc, which must be a RepositoryFolder, not to the delegate. The
		// created document is returned as the specific data object.
		return ((RepositoryFolder)thisDoc).createDocument(childName);
	}


	public void afterDocumentCreated(String childName,
			RepositoryDocument childDoc,
			Object specificData) throws IOException {
		// Only records the new child in the cache under its name, replacing any entry already held
		// under that name.
		docsCache.put (childName, childDoc);
	}


	public Object beforeFolderCreated(String childName) throws IOException {
		return ((RepositoryFolder)thisDoc).createFolder(childName);
	}


	public void afterFolderCreated(String childName, RepositoryFolder childDoc, Object specificData)
			throws IOException {
		docsCache.put (childName, childDoc);
	}


	public RepositoryDocument[] getDocuments() throws IOException {
		// Throws ClassCastException if the delegate is not a folder.
		RepositoryDocument[] subDelegs = ((RepositoryFolder)delegate).getDocuments();
		java.util.List currentNames = new java.util.ArrayList ();
		for (int i=0;i<subDelegs.length;i++) {
			RepositoryDocument childDeleg = subDelegs[i];
			RepositoryDocument delegName = childDeleg;
			// Each child gets a fresh wrapper with index -1 and no extra annotations, so
			// getAnnotation on it falls through to its delegate.
			SpecData specificData = new SpecData (-1, new DocumentCollectionProvider.Entry(delegName, null));						
			RepositoryDocument doc;
			if (delegName instanceof RepositoryFolder) {
				doc = documentFactory.createFolderInstance ((RepositoryFolder)thisDoc, specificData.getDocumentName(), specificData);		
			} else {
				doc = documentFactory.createDocumentInstance ((RepositoryFolder)thisDoc, specificData.getDocumentName(), specificData);		
			}
			currentNames.add (delegName.getName());
			// Overwrites any cached wrapper with the same name, including one stored by
			// afterDocumentCreated or getDocument.
			docsCache.put (delegName.getName(), doc);
		}
		// Drops cached names the delegate no longer lists. The rest keep their first-insertion
		// order, because a put on an existing key does not move it in a LinkedHashMap.
		docsCache.keySet().retainAll(currentNames);
		return (RepositoryDocument[])docsCache.values().toArray(new RepositoryDocument[docsCache.values().size ()]);
	}

	
	public void deleteDocument(RepositoryDocument doc) throws IOException {
		// The child's bridge must be a ListBridge. Its delegate is removed from this bridge's
		// delegate folder before the cache entry is removed.
		ListBridge childBridge = (ListBridge)((BridgedDocument)doc).getBridge();
		((RepositoryFolder)delegate).deleteDocument(childBridge.delegate);
		docsCache.remove (doc.getName());
	}
	

	public RepositoryDocument getDocument(String childName) throws IOException {
		// A cache hit returns without asking the delegate, so a child deleted elsewhere stays
		// visible until getDocuments prunes it.
		RepositoryDocument doc = (RepositoryDocument)docsCache.get (childName);
		if (doc!=null) {
			return doc;
		}
		RepositoryDocument childDeleg = ((RepositoryFolder)delegate).getDocument(childName);
		if (childDeleg==null) {
			// Null when the delegate folder has no child of that name; nothing is cached in that
			// case.
			return null;
		}		
		SpecData specificData = new SpecData (-1, new DocumentCollectionProvider.Entry(childDeleg, null));						
		if (childDeleg instanceof RepositoryFolder) {
			doc = documentFactory.createFolderInstance ((RepositoryFolder)thisDoc, specificData.getDocumentName(), specificData);		
		} else {
			doc = documentFactory.createDocumentInstance ((RepositoryFolder)thisDoc, specificData.getDocumentName(), specificData);		
		}
		// Cached under the requested name, which need not match the name the wrapper gets from
		// SpecData.
		docsCache.put (childName, doc);
		return doc;
	}

	
	public long getSize() {
		return delegate.getSize();
	}

	public Object getAnnotation(String namespace) {
		// Entries created here are built with a null annotation map; for those the lookup falls
		// through to the delegate.
		Object annot = specData.getDelegateEntry().getAdditionalAnnotations()==null ? null
				: specData.getDelegateEntry().getAdditionalAnnotations().get (namespace);
		if (annot!=null) {
			return annot;
		}
		// A null namespace asks the delegate for its default annotation.
		if (namespace==null) {
			return this.delegate.getAnnotation();
		}
		return this.delegate.getAnnotation(namespace);
	}

	public RepositoryDocument getAnnotationDocument(String namespace, boolean create)
			throws IOException {
		return delegate.getAnnotationDocument(namespace, create);
	}

	public String[] getNamespaces() {
		return delegate.getNamespaces();
	}

	public RepositoryDocument getDelegate() {
		return this.delegate;
	}

}
