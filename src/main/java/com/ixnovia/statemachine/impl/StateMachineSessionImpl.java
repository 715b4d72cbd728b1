package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveConfiguration;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.ActiveSessionListener;
import com.ixnovia.active.Browser;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.NoSuchServiceException;
import com.ixnovia.active.Service;
import com.ixnovia.active.impl.ActiveSessionImpl;
import com.ixnovia.statemachine.StateMachine;
import com.ixnovia.statemachine.StateMachineConfiguration;
import com.ixnovia.statemachine.StateMachineContainerAdministrator;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.StateMachineSession;
import com.ixnovia.statemachine.StateMachineSessionException;
import com.ixnovia.statemachine.StateMachineSessionListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * In-process state machine session: it keeps the machines it created by id, takes their models
 * from the container administrator it is built with and hosts no services. Subclasses such as the
 * repository handlers keep their actives elsewhere and override the active and service methods.
 */
public class StateMachineSessionImpl extends ActiveSessionImpl implements StateMachineSession {

	/** Actives created by this session, keyed by id, in creation order. */
	private final Map actives = new LinkedHashMap();

	/**
	 * getMachineContainerAdministrator relies on this administrator being a
	 * StateMachineContainerAdministrator.
	 */
	public StateMachineSessionImpl(StateMachineContainerAdministrator administrator) {
		super(administrator);
	}

	public StateMachineContainerAdministrator getMachineContainerAdministrator() {
		return (StateMachineContainerAdministrator) getContainerAdministrator();
	}

	public StateMachine getMachine(Object id) throws StateMachineSessionException, NoSuchActiveException {
		// An unknown id throws NoSuchActiveException. An id that belongs to a plain active fails
		// the cast.
		return (StateMachine) getActive(id);
	}

	/**
	 * The string names the id of the new machine, which runs the given model.
	 */
	public StateMachine createMachine(com.ixnovia.model.StateMachine model, String smid)
			throws StateMachineSessionException, NoSuchActivityException {
		// The machine refers to its model only by the model's id.
		return (StateMachine) create(new StateMachineConfigurationImpl(smid, model.getId()));
	}

	public StateMachine getCurrentMachine() {
		return (StateMachine) getCurrent();
	}

	public void addListener(StateMachineSessionListener listener) {
		// The cast selects the ActiveSessionImpl overload; without it the call would resolve to
		// this method and recurse.
		addListener((ActiveSessionListener) listener);
	}

	public void removeListener(StateMachineSessionListener listener) {
		removeListener((ActiveSessionListener) listener);
	}

	public Active getActive(Object objectId) throws NoSuchActiveException {
		Active active = (Active) actives.get(objectId);
		if (active == null)
			throw new NoSuchActiveException(this, objectId);
		return active;
	}

	/**
	 * A machine configuration gives a state machine, any other a plain active; an active with the
	 * same id replaces the earlier one.
	 */
	public Active create(ActiveConfiguration config) throws ActiveSessionException, NoSuchActivityException {
		Active active;
		if (config instanceof StateMachineConfiguration) {
			try {
				active = new StateMachineImpl(this, (StateMachineConfiguration) config);
			} catch (StateMachineException e) {
				// Keeps the message and the cause, so callers need only catch the session
				// exception.
				throw new StateMachineSessionException(e.getMessage(), e);
			}
		} else {
			active = createInternal(config);
		}
		// On a repeated id the new active replaces the old one under that key. LinkedHashMap keeps
		// the old key's place in the creation order.
		actives.put(active.getId(), active);
		return active;
	}

	public void remove(Active obj) throws ActiveSessionException {
		// Goes by id alone, so an unknown id throws.
		if (actives.remove(obj.getId()) == null)
			throw new ActiveSessionException("Active entity id=(" + obj.getId()
					+ ") does not belong to the active session.");
	}

	/**
	 * Visits every active of the session in creation order.
	 */
	public void browse(Browser browser, Object context) {
		// Iterates over a copy, so a visitor may create or remove actives without a
		// ConcurrentModificationException.
		for (Iterator iterator = new ArrayList(actives.values()).iterator(); iterator.hasNext();) {
			browser.visit((Active) iterator.next(), context);
		}
	}

	public Service[] getServices() {
		// Always an empty array, never null.
		return new Service[0];
	}

	public Service getServiceById(String id) throws NoSuchServiceException {
		throw new NoSuchServiceException(id);
	}

	public boolean hasServiceById(String id) {
		return false;
	}

	public Service getService(String alias) {
		// Returns null instead of throwing, unlike getServiceById.
		return null;
	}
}
