/*
 * Marshallable, visitable, proxy-aware name register that exposes a RepositoryDocument and its
 * DocumentLink.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.proxies.ProxiedObject;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryDocument;

public interface DocumentObject extends NameRegister,Marshalled,Visitable,ProxiedObject {
	
	public RepositoryDocument getDocument();
	
	public DocumentLink getLink();
	
}
