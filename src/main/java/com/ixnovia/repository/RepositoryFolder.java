package com.ixnovia.repository;

import java.io.IOException;

/**
 * Methods of a folder document that list, create and delete its children.
 */
public interface RepositoryFolder extends RepositoryDocument
{
  /**
   * Retourne tous les documents contenus dans ce dossier
   * @return RepositoryDocument[] - les documents du dossier
   */
  public RepositoryDocument[] getDocuments()throws IOException;
  /**
   * Retourne le document correspondant au path donné
   */
  public RepositoryDocument getDocument(String path)throws IOException;
  
  /**
   * Supprime tous les documents contenus dans ce dossier
   */
  public void deleteDocuments()throws IOException;
  /**
   * Creates a document from a document configuration
   */
  public RepositoryDocument create (RepositoryDocumentConfiguration configuration)throws IOException,InvalidDocumentNameException;    
  /**
   * Creates a document from a document path (aka. its full name from root).
   * @param path - The path of the document to create
   * @return RepositoryDocument - The document created
   */
  public RepositoryDocument createDocument(String path) throws IllegalArgumentException,IOException,InvalidDocumentNameException;
  /**
   * Creates a document from it's path
   * @param path - The path of the document to create
   * @param tryGetFirst - If its set to true, try to load the document first
   * @return RepositoryDocument - The document created
   */
  public RepositoryDocument createDocument(String path,boolean tryGetFirst)throws IOException;
  /**
   * Creates a folder from it's name
   * @param path - The path of the folder to create
   * @return RepositoryFolder - The folder created
   */
  public RepositoryFolder createFolder(String path) throws IllegalArgumentException,IOException,InvalidDocumentNameException;
  /**
   * Creates a folder from it's name
   * @param path - The path of the folder to create
   * @param tryGetFirst - If its set to true, try to load the folder first
   * @return RepositoryFolder - The folder created
   */
  public RepositoryFolder createFolder(String path,boolean tryGetFirst)throws IOException;
  /**
   * Deletes the given document from it's container.
   * @param doc - The document to delete
   */
  public void deleteDocument(RepositoryDocument doc)throws IllegalArgumentException,IOException;
  /**
   * Accepts a visitor.
   * @param visitor - The visitor to accept
   * @param parameter - The parameter which is passed to the visitor
	 */
	void acceptChildren(RepositoryVisitor visitor, Object parameter);
}
