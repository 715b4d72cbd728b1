package com.ixnovia.repository;

/**
 * Define an object used to navigate in a document's hierarchy
 */
public interface RepositoryIterator
{
    /**
     * Returns whether this Object holds more {@link com.ixnovia.repository.RepositoryDocument} to Iterate on.
     *
     * @return boolean - True if this object holds more Documents
     */
  boolean hasNext();
    /**
     * Returns the next {@link com.ixnovia.repository.RepositoryDocument} that this object holds
     * @return RepositoryDocument - The next document in this Iterator
     */
  RepositoryDocument getNext();
    /**
     * Returns whether this Object contains the {@link com.ixnovia.repository.RepositoryDocument} given in parameter
     *
     * @param doc - The document to match
     * @return boolean - True if this object contains the document
     */
  boolean contains(RepositoryDocument doc);
    /**
     * Removes the current {@link com.ixnovia.repository.RepositoryDocument} from this Object
     */
  void remove() throws IllegalStateException;
}
