/*
 * Administers one remote document from the client side. Most operations forward to the proxy of
 * the document's handler and pass the document's memento to identify it. Roles and strategies
 * travel as names and ids and are turned back into objects on return. Every RemoteException is
 * wrapped in SecuritySubjectAdministratorException, which must be unchecked, because getStamp and
 * the listener methods throw it without declaring it. That is also why methods declaring only
 * StateMachineAdministratorException or ActiveAdministratorException can throw it.
 */
package com.ixnovia.repository.impl.ejb;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveAdministratorException;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.model.Action;
import com.ixnovia.model.PriorityCondition;
import com.ixnovia.model.Stamp;
import com.ixnovia.model.StateMachine;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySubjectAdministrator;
import com.ixnovia.security.SecuritySubjectAdministratorException;
import com.ixnovia.security.StateConditionStrategy;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineAdministratorException;
import com.ixnovia.statemachine.StateMachineException;
import com.ixnovia.statemachine.StateMachineListener;
import com.ixnovia.statemachine.TransitionActivity;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Set;

class AdministratorStub implements SecuritySubjectAdministrator, Serializable {

    /**
     * The document being administered; its memento is the key sent with every remote call.
     */
    final RepositoryDocumentStub doc;

    public AdministratorStub(Active doc) {
	// Any Active that is not a RepositoryDocumentStub fails here with ClassCastException.
	this.doc = (RepositoryDocumentStub) doc;
    }

    private RepositoryHandlerStub getHandler() {
	// The handler is looked up on every call, so the proxy used is whichever one the document's
	// handler holds at that moment.
	return (RepositoryHandlerStub) doc.getRepositoryHandler();
    }

    public void associateRole(final Role role, final String actId, final String sc)
	    throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
	try {
	    // Only the role's name is sent; the remote side resolves it, and its NoSuchStateCondition
	    // or NoSuchActivityException reach the caller unwrapped.
	    getHandler().getProxy().associateRole(doc.memento, role.getName(), actId, sc);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void dissociateRole(final Role role, final String actId, final String sc)
	    throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
	try {
	    // Mirrors associateRole and sends the role by name.
	    getHandler().getProxy().dissociateRole(doc.memento, role.getName(), actId, sc);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public Set getTransitions() {
	return null;
    }

    public TransitionActivity getTransition(String id) {
	return null;
    }

    public DispatchStatus[] dispatchEvent(Action action) {
	return null;
    }

    public boolean isFinished() {
	return false;
    }

    public Activity getActivityByName(String name) throws NoSuchActivityException {
	return null;
    }

    public void initialize() {
    }

    public Set getRoles(String actId, String sc)
	    throws SecuritySubjectAdministratorException, NoSuchStateCondition, NoSuchActivityException {
	try {
	    // The set comes from the proxy as it was returned, and no local resolution is done on its
	    // elements.
	    return getHandler().getProxy().getRoles(doc.memento, actId, sc);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void setOwnerRole(Role role, String sc)
	    throws SecuritySubjectAdministratorException, NoSuchStateCondition {
	try {
	    // Sets the owner role for the state condition sc, sending the role by name.
	    getHandler().getProxy().setOwnerRole(doc.memento, role.getName(), sc);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void addActivity(Activity activity) throws ActiveAdministratorException {

    }

    public Role getOwnerRole(String sc) throws SecuritySubjectAdministratorException, NoSuchStateCondition {
	try {
	    // The proxy returns a role name, which the handler's role factory resolves locally. An
	    // unknown name raises NoSuchRoleException, which is wrapped like a remote failure.
	    String roleName = getHandler().getProxy().getOwnerRole(doc.memento, sc);
	    return getHandler().getRoleFactory().getRole(roleName);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	} catch (NoSuchRoleException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void setStrategy(String actId, StateConditionStrategy strategy, String sc)
	    throws SecuritySubjectAdministratorException, NoSuchStateCondition {
	try {
	    // The strategy is sent by its id; a null strategy would throw NullPointerException before
	    // any remote call.
	    getHandler().getProxy().setStrategy(doc.memento, actId, strategy.getId(), sc);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public StateConditionStrategy getStrategy(String actId, String sc)
	    throws SecuritySubjectAdministratorException, NoSuchStateCondition {
	try {
	    // The id returned by the proxy is mapped back to a strategy object through
	    // StateConditionStrategy.getStrategy.
	    return StateConditionStrategy.getStrategy(getHandler().getProxy().getStrategy(doc.memento, actId, sc));
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void addCondition(PriorityCondition condition) throws StateMachineAdministratorException {
	try {
	    // The condition object itself is sent, unlike roles and strategies, which travel by name
	    // or id.
	    getHandler().getProxy().addCondition(doc.memento, condition);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void updateCondition(String alias, String newAlias, String expression, int priority) throws StateMachineAdministratorException {
	throw new UnsupportedOperationException();
    }

    public void removeCondition(String sc) throws StateMachineAdministratorException, NoSuchStateCondition {
	try {
	    // Removes the single condition whose alias is sc.
	    getHandler().getProxy().removeCondition(doc.memento, sc);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void removeConditions() throws StateMachineAdministratorException {
	try {
	    // Removes every condition of the document in one remote call.
	    getHandler().getProxy().removeConditions(doc.memento);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public PriorityCondition getCondition(String alias) throws StateMachineAdministratorException, NoSuchStateCondition {
	try {
	    // The condition is looked up by alias and returned as the proxy produced it.
	    return getHandler().getProxy().getCondition(doc.memento, alias);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public boolean hasCondition(String alias) {
	return false;  
    }

    public Set getConditions() throws StateMachineAdministratorException {
	try {
	    return getHandler().getProxy().getConditions(doc.memento);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public StateMachine getMachineModel() throws StateMachineAdministratorException {
	try {
	    // Returns the model that the remote side reports for this document.
	    return getHandler().getProxy().getStateMachineModel(doc.memento);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void setMachineModel(String smmid) throws StateMachineAdministratorException,
	    StateMachineException, NoSuchModelExeption {
	try {
	    // Only the model id is sent; the remote side resolves it and may raise
	    // NoSuchModelExeption.
	    getHandler().getProxy().setStateMachineModel(doc.memento, smmid);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void enableActivity(String actId, String sc, boolean enable)
	    throws StateMachineAdministratorException, NoSuchStateCondition, NoSuchActivityException {
	try {
	    // enable switches activity actId on or off under the state condition sc.
	    getHandler().getProxy().enableActivity(doc.memento, actId, sc, enable);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public boolean isActivityEnabled(String actId, String sc)
	    throws StateMachineAdministratorException, NoSuchStateCondition, NoSuchActivityException {
	try {
	    return getHandler().getProxy().isActivityEnabled(doc.memento, actId, sc);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void setActivityGuard(ActivityGuard ag) throws ActiveAdministratorException {
	try {
	    // The guard object is passed to the proxy as it is.
	    getHandler().getProxy().setActivityGuard(doc.memento, ag);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public ActivityGuard getActivityGuard() throws ActiveAdministratorException {
	// Answered locally from the document stub, without a proxy call.
	return doc.getActivityGuard();
    }

    public void addActivity(String activityId)
	    throws ActiveAdministratorException, NoSuchActivityException {
	try {
	    // Activities are added and removed by id, and the remote side resolves the id.
	    getHandler().getProxy().addActivity(doc.memento, activityId);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void removeActivity(String activityId)
	    throws ActiveAdministratorException, NoSuchActivityException {
	try {
	    getHandler().getProxy().removeActivity(doc.memento, activityId);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public Set getActivities() throws ActiveAdministratorException {
	try {
	    // The set comes straight from the proxy.
	    return getHandler().getProxy().getActivities(doc.memento);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public Stamp getStamp() {
	try {
	    // Declares no checked exception, so a remote failure surfaces only as the unchecked
	    // wrapper.
	    return getHandler().getProxy().getStamp(doc.memento);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void addMachineListener(StateMachineListener sml) {
	try {
	    // Listener objects are passed to the proxy as they are, and removal sends the same object
	    // back.
	    getHandler().getProxy().addMachineListener(doc.memento, sml);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void removeMachineListener(StateMachineListener sml) {
	try {
	    getHandler().getProxy().removeMachineListener(doc.memento, sml);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public Activity getActivity(String activityId)
	    throws ActiveAdministratorException, NoSuchActivityException {
	try {
	    // The activity is fetched by id; a missing id raises NoSuchActivityException from the
	    // remote side.
	    return getHandler().getProxy().getActivity(doc.memento, activityId);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public boolean hasActivity(String activityId) throws ActiveAdministratorException {
	try {
	    // Asks the remote side whether the activity id is present.
	    return getHandler().getProxy().hasActivity(doc.memento, activityId);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void update(String eventExpression) throws StateMachineException {
	throw new UnsupportedOperationException("todo");
    }

    public void reset() throws StateMachineAdministratorException {
	try {
	    // Resets the state machine of this document on the remote side.
	    getHandler().getProxy().resetStateMachine(doc.memento);
	} catch (RemoteException e) {
	    throw new SecuritySubjectAdministratorException(e);
	}
    }

    public void refresh() {
    }
}
