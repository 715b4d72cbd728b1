/*
 * Configures a remote repository: on top of the default configuration it holds an environment
 * table and an optional session memento. The no-argument and Hashtable constructors set
 * RepositoryHandlerStub as the session class, so sessions built from them are client stubs.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;

import java.util.Hashtable;

public class DefaultEJBRepositoryConfiguration extends DefaultRepositoryConfiguration implements EJBRepositoryConfiguration {

    Hashtable envir;
    /**
     * Stays null until setSessionMemento is called.
     */
    DocumentSessionMemento sessionMemento;

    public DefaultEJBRepositoryConfiguration(Hashtable envir) {
	super();
	setSessionClassName(RepositoryHandlerStub.class.getName());
	this.envir = envir;
    }

    public DefaultEJBRepositoryConfiguration(RepositoryConfiguration config) {
	// The environment is left null here; only what super(config) copies is kept.
	super(config);
    }

    public DefaultEJBRepositoryConfiguration(EJBRepositoryConfiguration config) {
	super(config);
	// The environment table is shared by reference, so later changes to it through either
	// configuration are seen by both.
	this.envir = config.getEnvironment();
    }

    public DefaultEJBRepositoryConfiguration() {
	super();
	setSessionClassName(RepositoryHandlerStub.class.getName());
    }

    public Hashtable getEnvironment() {
	return envir;
    }

    public void setEnvironment(Hashtable envir) {
	this.envir = envir;
    }

    public void setSessionMemento(final DocumentSessionMemento memento) {
	this.sessionMemento = memento;
    }

    public DocumentSessionMemento getSessionMemento() {
	return sessionMemento;
    }
    
}
