package com.ixnovia.repository.proxy;

/**
 * Abstract class for adding hardwired capabilities as specific methods to repositories.
 */
public abstract class AbstractRepositoryProxy {

	/**
	 * Holds no state; subclasses add the repository-specific methods.
	 */
	public AbstractRepositoryProxy() {
		super();
	}
}
