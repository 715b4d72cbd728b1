package com.ixnovia.repository.impl.list;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.impl.bridge.BridgedRepositoryHandler;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

/**
 *This is the interface for providing collection of RepositoryDocuments. 
 */
public interface DocumentCollectionProvider {
	
	/**This is the list of RepositoryDocument which will be presented to the user.
	 * If the document should be a folder, the Entry's getDocument() should return
	 * an instance of RepositoryFolder. */
	public abstract Collection<Entry> getDocuments(BridgedRepositoryHandler session)
			throws IOException;

	/**
	 * Pairs a document with annotations that override the document's own; the map may be null.
	 */
	class Entry {

		private final RepositoryDocument document;

		/**
		 * Kept as given, not copied, so later changes by the caller show through.
		 */
		private final Map annotations;

		/** Create a new Entry object. */
		public Entry(RepositoryDocument document, Map<String, Object> additionalAnnotations) {
			super();
			this.document = document;
			this.annotations = additionalAnnotations;
		}

		public RepositoryDocument getDocument() {
			return document;
		}

		/**
		 * Annotations that take precedence over the annotations of the document.
		 */
		public Map getAdditionalAnnotations() {
			return this.annotations;
		}


	}

}
