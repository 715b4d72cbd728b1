/*
 * Creates FolderObject instances empty, from a RepositoryFolder, by duplicating another
 * FolderObject, or from a marshalled string or an input stream; only the last two may throw
 * MarshallingException.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.repository.RepositoryFolder;

import java.io.InputStream;

public interface FolderObjectFactory extends ObjectFactory {
	
	public FolderObject newFolderObject();
	
	public FolderObject newFolderObject(RepositoryFolder doc);
	
	public FolderObject newFolderObject(String marshalledString) throws MarshallingException;
	
	public FolderObject newFolderObject(FolderObject duplicate);
	
	public FolderObject newFolderObject(InputStream istream) throws MarshallingException;

}
