package com.ixnovia.statemachine;

import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.active.NoSuchActivityException;

/**
 * Single-thread machine radiator with capability to administrate more state
 * machines. The radiator supports both synchronous and asynchronous machine
 * execution.
 * 
 * <p>
 * State machine session advertises events made within all its machines. Its
 * administrator can <i>inject</i> events to any machine as well as obtain its
 * state.
 * 
 */
public interface StateMachineSession extends ActiveSession {
	/**
	 * Returns machine with specified id after it is initialized from its
	 * model.
	 * 
	 * @param id
	 *            Machine identificator.
	 * @return Initialized machine.
	 * @throws NoSuchActiveException
	 */
    StateMachine getMachine(Object id) throws StateMachineSessionException, NoSuchActiveException;
	
    /**
     * Creates state machine initialized from given model.
     * 
     * @param model Model to be used for creating the machine. 
     * @return Created state machine instance.
     * @throws StateMachineSessionException
     */
    StateMachine createMachine(com.ixnovia.model.StateMachine model, String smid) throws StateMachineSessionException, NoSuchActivityException;
	
	/**
	 * The container administrator that holds the models this session's machines can be created
	 * from.
	 */
	StateMachineContainerAdministrator getMachineContainerAdministrator();
	
	/**
	 * The machine the session is currently working with; no null handling is shown for it.
	 */
	StateMachine getCurrentMachine();
	
	void addListener(StateMachineSessionListener listener);
	
	void removeListener(StateMachineSessionListener listener);
}
