/*
 * TaskController that forwards every call to a controller chosen per application. Each call looks
 * up the ApplicationAdapter in JNDI and reads its application name. It then returns the controller
 * cached under that name, asking the adapter for a new controller only on the first call for that
 * name. The cache is a plain HashMap shared by all callers of this instance.
 */
package com.ixnovia.tasks;

import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.security.UserCredentials;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MultiAppTaskController extends TaskController {

	/**
	 * Maps application name to its TaskController; entries are added on first use and never
	 * removed.
	 */
	Map projectMap = new HashMap();
	
	ApplicationAdapter getAdapter() throws NamingException {
			// A new InitialContext is created on every lookup, so each delegated call pays for one
			// JNDI lookup.
			InitialContext initCtx = new InitialContext();
			return (ApplicationAdapter)initCtx.lookup(ApplicationAdapter.APP_ADAPTER_JNDI_NAME);
	}
	
	TaskController getDelegate() {
		RepositoryFolder tf = null;
		try {
			ApplicationAdapter adapter = getAdapter();
			String projectId = adapter.getAppName();
			// Uses containsKey rather than a null check, so a null controller cached for a name is
			// returned again instead of being requested anew.
			if(projectMap.containsKey(projectId)) return (TaskController)projectMap.get(projectId);
			TaskController tc = adapter.getAppTaskController();
			projectMap.put(projectId,tc);
			return tc;
		} catch (NamingException e) {
			// NamingException is wrapped unchecked so the delegating methods need not declare it.
			throw new RuntimeException(e);
		} finally {
			if(tf != null) tf.getRepositoryHandler().close();
		}
	}

	public void reload(UserCredentials uc) {
		getDelegate().reload(uc);
	}

	public void cleanup(UserCredentials uc) {
		getDelegate().cleanup(uc);
	}

	public void reset(UserCredentials uc) {
		getDelegate().reset(uc);
	}

	public Task cloneTask(Task prototype, UserCredentials uc) throws TaskCreationException, NoSuchTaskException {
		return getDelegate().cloneTask(prototype, uc);
	}

	public Task createTask(String description, Object data, UserCredentials uc) throws TaskCreationException {
		return getDelegate().createTask(description, data, uc);
	}

	public Task getCurrentTask(UserCredentials uc, Owner owner) {
		return getDelegate().getCurrentTask(uc, owner);
	}

	public Task getCurrentTask(UserCredentials uc) {
		return getDelegate().getCurrentTask(uc);
	}

	public Task getTask(String taskId, UserCredentials uc) throws NoSuchTaskException {
		return getDelegate().getTask(taskId, uc);
	}

	public Set getTasks(UserCredentials uc) {
		return getDelegate().getTasks(uc);
	}
}
