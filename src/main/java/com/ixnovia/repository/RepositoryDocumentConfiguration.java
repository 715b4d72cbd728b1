package com.ixnovia.repository;

import com.ixnovia.security.SecuritySubjectConfiguration;

public interface RepositoryDocumentConfiguration extends SecuritySubjectConfiguration
{
    /**
     * Returns the Path of the RepositoryDocument.
     *
     * @return String - The path 
     */
    String getFullPath();
  /**
    * Returns whether this Configuration is a folder or not
    */
    boolean isFolder();
    
    
    
    /**
    * Set the full path
    */
    void setFullPath(String fullPath);
  
  /**
    * Set that this configuration will be a folder
    */
    void setFolder(boolean yes);
    
    
  
    /**
     * Flush the configuration to persistent storage if available.
     */
    void flush();
}
