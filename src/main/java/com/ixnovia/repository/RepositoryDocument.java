package com.ixnovia.repository;

import com.ixnovia.metadata.PersistentlyAnnotated;
import com.ixnovia.security.SecuritySubject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;

/**
 * Defines a repository document.
 */
public interface RepositoryDocument extends SecuritySubject, PersistentlyAnnotated
{
    /**
     * The name of the folder that holds annotation documents.
     */
    public static String ANNOTATIONS_FOLDER=".annotations";	//the name of the annotations folder
    /**
     * Accepts a visitor
     */
    void accept(RepositoryVisitor visitor, Object parameter);

    /**
     * Gets the document file name. The name is includes its extension
     * if the document is a file type.
     */
    String getName();
 
    /**
     * Sets the document file name. The name can include its extension
     * if the document is a file type.
     */
    void setName(String name) throws IOException;
     
    /**
     * Gets the document path in the repository
     */
    String getPath();

    /**
     * Gets the document URL.
     */
    public URL getUrl();
    
    /**
     * Gets the parent document of this document. Returns null if we are at root
     */
    RepositoryFolder getParentDocument() throws IllegalStateException, IOException;
    

   
  /**
     * Returns this objects DocumentLink
     *
     * @return DocumentLink - A Link to this Object which can be serialized
     */
  DocumentLink resolveAsLink();
  
  /**
     * Gets the full URL from the Container's Base + Document Path
     */
  String getURL();
  
    /**
     * Gets the type of content represented by this document.
     * The content type returned by this method follows the Mime type representation:
     * type "/" subtype <br/>
     *
     */
    String getContentType();

    /**
     * @return InputStream - An InputStream associated to this document, which can be closed
     */
    InputStream getInputStream() throws IOException;
    
    /**
     * @return An OutputStream which can be used to write data to a Document.
     */
    OutputStream getOutputStream() throws IOException;
    
    /**
     * @return An OutputStream which can be used to write data to a Document.
     */
    OutputStream getOutputStream(boolean append) throws IOException;
    
    /**
     * Return the repository handler owning the document
     */
    RepositoryHandler getRepositoryHandler();
    
    /**
     * Gets the modification date
     */
    Date getModificationDate();
    
    /**
     * Returns the size of the document in bytes
     */
    long getSize();
    
    /**
    * Gets a Path Independent document link
    */
    DocumentLink createDocumentLink();
    
    /**
     * Gets the repository document administrator
     */
    RepositoryDocumentAdministrator getDocumentAdministrator();
    
    /**
     * Gets this document filter manager
     */
    FilterManager getFilterManager();
    
	/**
	 * Tells whether this document is an annotation document rather than a regular one.
	 */
	boolean isAnnotationDocument();
	
	/**
	 * Returns the document that this annotation document annotates.
	 */
	RepositoryDocument getAnnotatedDocument()throws IOException,IllegalStateException;
}
