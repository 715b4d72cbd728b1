package com.ixnovia.repository;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.security.SecuritySession;

import java.io.IOException;
import java.net.URL;

/**
 * This interface defines the functionality provided by all repositories.
 *
 * If someone want to implement his own repository class,
 * he have to make sure, that this interface is implemented.
 */
public interface RepositoryHandler extends SecuritySession
{
    /** The key to use if you want to instantiate a repository. */
    public static final String CLASS_KEY = "com.ixnovia.repository.classname";
    
    /**
     * Property keys that give a repository its base URL and its root.
     */
    public static final String BASE_URL_KEY = "com.ixnovia.repository.baseURL";
    public static final String ROOT_KEY = "com.ixnovia.repository.root";
    
    /**
     * This is the key of the repository user.
     */
	public static final String REPOSITORY_USER_KEY = "com.ixnovia.repository.user";
    
    /**
     * This is the key to the password corresponding to the key given above.
     */
	public static final String REPOSITORY_PASSWORD_KEY = "com.ixnovia.repository.password";
    
    /**
     * This is the key of the role to use.
     */
	public static final String REPOSITORY_ROLE_KEY = "com.ixnovia.repository.role";
    
    /**
     * This value needs to be passed as a String instance.
     */
	public static final String REPOSITORY_NICK_NAME_KEY = "com.ixnovia.repository.nick";
    
    /**
     * The value associated with the key below should be a DocumentFilter instance.
     */
	public static final String REPOSITORY_DOC_FILTER_KEY = "com.ixnovia.repository.filter";
    
    /**
     * The value associated with the key below should be a Vector instance.
     * Each entry of this Vector will contain a String, which is a Document Path 
     * where the Filter is going to apply itself to.
     */
	public static final String REPOSITORY_LOOKUP_PATHS_KEY = "com.ixnovia.repository.paths";
    
    /**
     * In a webApp, this is the key to point to the JNDI entry
     * which will grant access to the repository.
     */
	public static final String JNDI_INITIAL_REPOSITORY = "rep/PTDocLink";

	/**
	 * Prefix for indexed listener property keys.
	 */
	public static final String REPOSITORY_LISTENER_PREFIX = "com.ixnovia.repository.listeners[";
	
	public static final String DEFAULT_NICK_NAME = "com.ixnovia.repository.default_repository_nick";

	RepositorySessionGroup getGroup();

	void entered(RepositorySessionGroup group, RepositoryHandler parentSession);

	RepositoryHandler getParentRepository();
    
  /**
   * Retourne le dossier racine de ce repository
   */
  RepositoryFolder getRootFolder();
  
  /**
   * Retrieve the repository configuration associated to this handler
   * @return the repository configuration or null if there is no such
   */
  RepositoryConfiguration getConfiguration();
    
  /**
   * Creates a document
   * @param path - The document's path
   * @return RepositoryDocument - The document created
   */
  RepositoryDocument createDocument(String path) throws IOException;
  /**
   * Creates a folder
   * @param path - The folder's path
   * @return RepositoryFolder - The folder created
   */
  RepositoryFolder createFolder(String path)throws IOException;
  /**
   * Creates a folder from it's name
   * @param path - The path of the folder to create
   * @param tryGetFirst - If its set to true, try to load the folder first
   * @return RepositoryFolder - The folder created
   */
  RepositoryFolder createFolder(String path,boolean tryGetFirst)throws IOException;
  /**
   * Creates a Document
   * @param path - The document's path
   * @param tryGetFirst - If its set to true, try to load the document first
   * @return RepositoryDocument - The document created
   */
  RepositoryDocument createDocument(String path,boolean tryGetFirst)throws IOException;

  /**
   * Returns the document filter of this repository.
   */
  DocumentFilter getFilter();
  
  /**
   * Supprime un document
   * @param doc - The document to delete
   */
  void deleteDocument(RepositoryDocument doc) throws IOException;

  /**
   * Gets a set of RepositoryDocuments from a path. Can handle a path like '/directory/filemask*',
   * e.g. "get all files in directory that starts with 'filemask'"
   *
   * @param path the path to lookup documents for
   * @return An array of documents that matches the path unless none matches, then an empty array
   */
  RepositoryDocument[] getDocuments(final String path) throws IOException;

  /**
   * Gets the corresponding document from it's path
   * @param path - The document's path
   * @return RepositoryDocument - The document
   */
  RepositoryDocument getDocument(String path)throws IOException;

  /**
   * The form of the id is left to the implementation.
   */
  RepositoryDocument getDocumentById(Object id) throws IOException, NoSuchActiveException;
  
  /**
   * @return The current selected document or null of no such selected document
   */
  RepositoryDocument getCurrentDocument();
  /**
   * @return The current selected folder or null of no such selected folder
   */
  RepositoryFolder getCurrentFolder();
  /**
   * Select a document in this repositoryHandler.
   *
   * @param docPath - The path of the document to select
   */
  RepositoryDocument setCurrentDocument(String docPath)throws IllegalArgumentException;
  
  /**
   * Select a document in this repositoryHandler.
   *
   * @param doc - The document to select
   */
  RepositoryDocument setCurrentDocument(RepositoryDocument doc)throws IllegalArgumentException;
  /**
   * Select a folder in this repositoryHandler.
   *
   * @param folderPath - The path of the folder to select
   */
  RepositoryDocument setCurrentFolder(String folderPath)throws IllegalArgumentException;
  /**
   * Select a folder in this repositoryHandler.
   *
   * @param doc - The folder to select
   */
  RepositoryDocument setCurrentFolder(RepositoryDocument doc)throws IllegalArgumentException;

  
  /**
   * Returns the Base URL which can be either Empty {@code""} or a full URL server address
   * which can be pre-pended to relative document paths.
   * 
   * The URL can be set using {@link #setBaseURL}
   * 
   * @return String - The Base URL
   */
  String getBaseURL();
  
  /**
   * Sets the server base URL ie: the address root to which all relative document paths are referenced to.
   * 
   * @param url - The URL to add
   */
  void setBaseURL(String url);
  
  /**
   * Adds a path which will be used when looking for internal documents in this RepositoryHandler
   *
   * @param path - The path to add
   */
  void addLookupPath(String path);

  /**
   * Adds a comma separated list of paths which will be used when looking for internal 
   * documents in this RepositoryHandler
   *
   * @param pathsToken - A list of paths (seperated by commas) which needs to be added
   */
  void addLookupPaths(String pathsToken);
  
   /**
   * Removes a path which has been added to the document's lookupPaths
   * 
   * @param path - The lookup path which needs to be removed from the paths collection
   */
  boolean removeLookupPath(String path);

  /**
   * List all current internal lookup paths for this RepositoryHandler
   *
   * @return String[] - The list of Strings holding lookup paths
   */
  String[] getLookupPaths();
  
  /**
   * Sets a persistent variable with a given value
   * 
   * @param key - The variable name
   * @param value - The value to be associated to the repository handler
   */
  void setVariable(String key, Object value);
  /**
   * Returns the variable value or null if not set
   * 
   * @param key - The variable name to retrieve the value
   * @return Object - The value associated to this RepositoryHandler
   */
  Object getVariable(String key);

  /**
   * Returns a repository administrator.
   */
  RepositoryAdministrator getRepositoryAdministrator();
  
  /**
   * Retrieves a repository session listener. This operation is optional, if not
   * supported by the implementation, just returns null.
   * 
   * @return the RepositorySessionListener, or null if no such listener exists.
   */
  RepositorySessionListener getRepositoryListener(String alias);

  /**
   * Returns this repository base URL or null if not such base at all
   */
  URL getUrl();
}
