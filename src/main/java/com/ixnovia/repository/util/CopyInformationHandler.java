package com.ixnovia.repository.util;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

/**
 * A handler that can be used to receive callbacks on copying documents and folders.    
 * 
 */
public interface CopyInformationHandler {
  /**
   * Called for each copied folder.
   * @param folder The folder.
   */
  public void copyFolder(RepositoryFolder folder);
  /**
   * Called for each copied document.
   * @param document The document.
   */
  public void copyDocument(RepositoryDocument document);
}
