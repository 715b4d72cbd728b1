/*
 * Configuration for a repository stored in the local file system. It holds a mounting-point path
 * and a force-security flag on top of the general repository configuration. Each constructor
 * records LocalRepositoryHandler as the session class name after the super constructor has run, so
 * that value replaces any name set by the super constructor.
 */
package com.ixnovia.repository.impl.local;

import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.impl.DefaultRepositoryConfiguration;

public class DefaultLocalRepositoryConfiguration extends
		DefaultRepositoryConfiguration implements LocalRepositoryConfiguration {

	private boolean force;

	private String mp;

	public DefaultLocalRepositoryConfiguration(boolean force) {
		// With no path given, the mounting point is the JVM's working directory.
		this(force, System.getProperty("user.dir"));
	}

	public DefaultLocalRepositoryConfiguration(boolean force, String mp) {
		// Starts from a freshly built default configuration instead of copying an existing one.
		super(new DefaultRepositoryConfiguration());
		setSessionClassName(LocalRepositoryHandler.class.getName());
		this.force = force;
		setMountingPoint(mp);
	}

	public DefaultLocalRepositoryConfiguration(RepositoryConfiguration config,
			boolean force, String mp) {
		super(config);
		setSessionClassName(LocalRepositoryHandler.class.getName());
		this.force = force;
		setMountingPoint(mp);

	}

	public DefaultLocalRepositoryConfiguration(LocalRepositoryConfiguration config){
		// A copy constructor that carries over the force flag and the mounting point from the
		// given local configuration.
		super(config);
		setSessionClassName(LocalRepositoryHandler.class.getName());
		this.force = config.getForceSecurity();
		setMountingPoint(config.getMountingPoint());
	}
	
	public DefaultLocalRepositoryConfiguration(RepositoryConfiguration config){
		// Only the base settings are copied: force stays false and the mounting point stays null
		// until a setter is called.
		super(config);
		setSessionClassName(LocalRepositoryHandler.class.getName());
	}

	public DefaultLocalRepositoryConfiguration() {
		setSessionClassName(LocalRepositoryHandler.class.getName());
	}
	
	public void setForceSecurity(boolean force) {
		this.force = force;
	}

	public void setMountingPoint(String mp) {
		this.mp = mp;
	}

	public void setRoot(String root) {
		// Same as setMountingPoint.
		setMountingPoint(root);
	}

	public boolean getForceSecurity() {
		return force;
	}

	public String getMountingPoint() {
		return mp;
	}

	public void setForceSecurity(String force) {
		// Boolean.valueOf gives true only for "true" in any letter case; null or any other text
		// gives false.
		this.force = Boolean.valueOf(force).booleanValue();
	}
}
