package com.ixnovia.repository.proxy;

import com.ixnovia.repository.RepositoryFolder;

/**
 * Class RepositoryFolderStub
 *
 */
public abstract class RepositoryFolderStub extends RepositoryDocumentStub implements RepositoryFolder {

   
}
