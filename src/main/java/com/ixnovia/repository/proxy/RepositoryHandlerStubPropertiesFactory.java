package com.ixnovia.repository.proxy;

/**
 * Class RepositoryHandlerStubPropertiesFactory
 *
 */
public abstract class RepositoryHandlerStubPropertiesFactory {

}
