package com.ixnovia.repository;

import com.ixnovia.active.ServiceConfiguration;
import com.ixnovia.security.UserCredentials;

import java.io.Serializable;
import java.util.Collection;
import java.util.Vector;

/**
 * This interface contains properties about a repository
 *
 */
public interface RepositoryConfiguration extends Serializable,Cloneable
{
    /**
     * Returns the Alias for this Configuration object
     *
     * @return String - The Alias of this configuration
     */
    String getAlias();
  
	/**
	 * This method gets the class name of the repository session class associated 
	 * with this configuration
	 * 
	 * @return String - The full class name of the session
	 */
	String getSessionClassName();
	
	/**
	 * Returns the Security Memento related to this configuration
	 */
	Object getSecurityMemento();
	
    /**
     * Returns the UserCredentials for this Configuration object
     *
     * @return UserCredentials - The credentials
     */
    UserCredentials getCredentials();
  
    /**
     * Returns the RepositoryDocumentFilter which is associated to this configuration
     *
     * @return DocumentFilter - The DocumentFilter object
     */
    DocumentFilter getFilter();
  
    /**
     * Returns a Vector of Strings containing the DocumentFilter lookupPaths 
     * associated to this configuration
     *
     * @return Vector - The collection of lookupPaths 
     */
    Vector getLookupPaths();
    
    /**
     * Sets the Alias which is associated to this configuration
     *
     * @param alias - The Alias to be associated to this configuration
     */
    void setAlias(String alias);
  
    /**
     * Sets the UserCredentials (Username and Password) which grants RepositoryHandler access
     *
     * @param uc - The UserCredentials which will be used to open this session 
     */
    void setCredentials(UserCredentials uc);
  
    /**
     * Sets the RepositoryDocumentFilter which is associated to this configuration
     *
     * @param filter - The DocumentFilter object to be associated to this configuration
     */
    void setFilter(DocumentFilter filter);
  
    /**
     * Sets a Collection of Strings (the DocumentFilter lookupPaths) which is associated to 
     * this configuration
     *
     * @param paths - The collection of lookupPaths 
     */
    void setLookupPaths(Vector paths);
  
    /**
     * Sets the class name of the RepositorySession class which is associated with this configuration
     *
     * @param className - The full package/classname of the repository
     */
    void setSessionClassName(String className);
    
    /**
     * Sets this configuration's security memento
     *
     * @param memento - The security memento
     */
    void setSecurityMemento(Object memento);
    
    /**
     * The index gives the position of the listener among the configured listeners, so order can
     * matter to implementations.
     */
    void addListenerConfiguration(ListenerConfiguration configuration, int index);
    
    /**
     * Retrieves the listeners configurations.
     * @return a collection of ListenerConfiguration. Can be empty, but not null. 
     */
    Collection getListenerConfigurations();
    
    /**
     * Looks up a listener configuration by its alias; what happens when no alias matches is left
     * to the implementation.
     */
    ListenerConfiguration getListenerConfiguration(String listenerAlias);
    
    void addServiceConfiguration(ServiceConfiguration configuration);
    
    /**
     * Retrieves the services configurations.
     * @return a collection of ServiceConfiguration. Can be empty, but not null. 
     */
    Collection getServiceConfigurations();
    
    /**
     * Looks up a service configuration by its alias; the result for an unknown alias is left to
     * the implementation.
     */
    ServiceConfiguration getServiceConfiguration(String serviceAlias);
    
    /**
     * Redeclared from Object so that callers can clone through this interface without a cast.
     */
    Object clone();
    
    /**
     * Multi-user mode is a plain flag stored with the configuration; this interface attaches no
     * behaviour to it.
     */
    boolean getMultiUserMode();

    void setMultiUserMode(boolean multiUserMode);

    void setUuid(String uuid);

    String getUuid();

    void setURL(String url);

    String getURL();

}
