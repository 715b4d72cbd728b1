/*
 * Creates DocumentObject instances empty, from a RepositoryDocument or a DocumentLink, by
 * duplicating another DocumentObject, or from a marshalled string or an input stream; only the
 * last two may throw MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;

import java.io.InputStream;

public interface DocumentObjectFactory extends ObjectFactory {
	
	public DocumentObject newDocumentObject();
	
	public DocumentObject newDocumentObject(RepositoryDocument doc);
	
	public DocumentObject newDocumentObject(DocumentLink link);
	
	public DocumentObject newDocumentObject(String marshalledString) throws MarshallingException;
	
	public DocumentObject newDocumentObject(DocumentObject duplicate);
	
	public DocumentObject newDocumentObject(InputStream istream) throws MarshallingException;
	
}
