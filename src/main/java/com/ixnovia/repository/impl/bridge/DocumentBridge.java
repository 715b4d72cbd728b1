/*
 * Declares what a bridged document or folder hands to its bridge. Documents use naming, the
 * modification date and content streams. Folders use paired before/after hooks around child
 * creation, plus listing, lookup, deletion and size. Both use annotations and namespaces.
 */
package com.ixnovia.repository.impl.bridge;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Calls of bridged repository documents and folders are delegated to a specific bridge
 * through this interface.
 */
public interface DocumentBridge {
	
	/**
	 * document specific part
	 */
	public String getName();

	public void setName(String newName) throws IOException;
	
	public Date getModificationDate();

	public InputStream getInputStream() throws IOException;

	/**
	 * The append flag selects between adding to existing content and writing new content; an
	 * implementation may refuse one mode.
	 */
	public OutputStream getOutputStream(boolean append) throws IOException;
	

	/**
	 * folder specific part
	 */
	public Object beforeDocumentCreated(String name_of_document) throws IOException;
	
	/**
	 * By its parameter name, the token is the object the matching beforeDocumentCreated call
	 * returned, so an implementation can carry state from before to after the document is created.
	 */
	public void afterDocumentCreated(String name_of_document, RepositoryDocument created_doc, Object magic_token_returned_by_before_method) throws IOException;
	
	public Object beforeFolderCreated(String name_of_folder) throws IOException;

	/**
	 * Counterpart of beforeFolderCreated, receiving the created folder together with the token
	 * from that call.
	 */
	public void afterFolderCreated(String name_of_folder, RepositoryFolder created_folder, Object magic_token_returned_by_before_method) throws IOException;	

	public RepositoryDocument[] getDocuments() throws IOException;

	public void deleteDocument(RepositoryDocument doc) throws IOException;

	public RepositoryDocument getDocument(String docName) throws IOException;
	
	public long getSize();
	
	/**
	 * Returns the annotation for a schema name as a plain Object; the caller casts it to the
	 * expected type.
	 */
	public Object getAnnotation(String schema_name);
	
	// another specific part dedicated to annotated objects
	public RepositoryDocument getAnnotationDocument(String schema_name, boolean force_creation) throws IOException ;

	// others
	public String[] getNamespaces();
	
	
}
