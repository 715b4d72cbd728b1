/*
 * Registers formal activities by id in insertion order and serves them to every Active in the
 * session through getActivity. Registration creates a new ActivityImpl for each id. The registry
 * and namespace methods return empty arrays or null, or do nothing.
 */
package com.ixnovia.active.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveContainerAdministrator;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.Activity;
import com.ixnovia.active.NamespaceRegister;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.NoSuchNamespaceAliasException;
import com.ixnovia.active.NoSuchNamespaceException;
import com.ixnovia.active.Registry;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Default implementation of the ActiveContainerAdministrator interface.
 */
public class ActiveContainerAdministratorImpl implements
		ActiveContainerAdministrator, Serializable {

	/**
	 * Null when built with the no-argument constructor, in which case getSession returns null.
	 */
	private ActiveSession session;

	final Map activities;

	public ActiveContainerAdministratorImpl( ActiveSession session ){
		this.activities = new LinkedHashMap();
		this.session = session;
	}
	
	public ActiveContainerAdministratorImpl() {
		this.activities = new LinkedHashMap();
		this.session = null;
	}

	public void registerFormalActivity(String id, String name,
			String description) {
		// Registering an id that is already present replaces its activity but keeps its original
		// position in iteration order.
		ActivityImpl activity = new ActivityImpl(id, name, description);
		activities.put(id, activity);
	}

	public void unregisterActivity(String id) throws NoSuchActivityException {
		if (activities.containsKey(id)) {
			activities.remove(id);
			return;
		}

		// Reached only when the id is absent, so unregistering an id twice throws on the second
		// call.
		throw new NoSuchActivityException(id);
	}

	public Activity getActivity(String id, Active active)
		throws NoSuchActivityException {
		// The Active argument plays no part in the lookup, so every Active receives the same
		// shared instance for a given id.
		if (activities.containsKey(id))
			return (Activity) activities.get(id);

		throw new NoSuchActivityException(id);
	}

	public Registry[] getActivityRegistries() {
		return new Registry[] {};
	}

	public Registry getActivityRegistry(String name) {		
		return null;
	}

	public boolean hasActivityRegistered(String id) {
		return activities.containsKey(id);
	}

	public boolean containsActivity(String id) {
		return activities.containsKey(id);
	}

	public Activity[] getRegisteredActivities() {
		// The array is sized to the number of registered activities and follows registration
		// order.
		return (Activity[]) activities.values().toArray(
				new Activity[activities.values().size()]);
	}

	public NamespaceRegister[] getNamespaceRegistries() {
		return new NamespaceRegister[] {};
	}

	public ActiveSession getSession() {
		return this.session;
	}

	public String getAliasForNamespace(String ns)
			throws NoSuchNamespaceException {
		return null;
	}

	public NamespaceRegister getNamespaceRegister(String alias) {
		return null;
	}

	public NamespaceRegister getDefaultNamespaceRegister() {
		return null;
	}

	public void unregisterNamespace(String alias)
			throws NoSuchNamespaceException {

	}

	public String getNamespaceForAlias(String alias)
			throws NoSuchNamespaceAliasException {
		return null;
	}

	public String[] getNamespaces() {
		return new String[] {};
	}
}
