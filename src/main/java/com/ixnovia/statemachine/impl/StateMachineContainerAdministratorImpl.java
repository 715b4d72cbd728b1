/*
 * Extends the generic active container administrator for state machines and adds the model
 * registry methods of StateMachineContainerAdministrator, each of which throws
 * UnsupportedOperationException whenever it is called, so no model registry, model or model id can
 * be obtained or removed through this class.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.Registry;
import com.ixnovia.active.impl.ActiveContainerAdministratorImpl;
import com.ixnovia.model.StateMachine;
import com.ixnovia.statemachine.NoSuchModelExeption;
import com.ixnovia.statemachine.StateMachineContainerAdministrator;
import com.ixnovia.statemachine.StateMachineRegistryException;

/**
 * State machine container administration; the model registry operations are not implemented yet.
 */
public class StateMachineContainerAdministratorImpl extends ActiveContainerAdministratorImpl implements StateMachineContainerAdministrator {

    /**
     * Adds no setup of its own; all construction is left to the superclass.
     */
    public StateMachineContainerAdministratorImpl()
    {
        super();
    }

    public Registry[] getModelRegistries() {
        throw new UnsupportedOperationException("todo");
    }


    public Registry getModelRegistry(String registryId) {
        throw new UnsupportedOperationException("todo");
    }


    public boolean hasModelRegistered(String id) {
        throw new UnsupportedOperationException("todo");
    }

    public void unregisterModel(String smmid) throws StateMachineRegistryException, NoSuchModelExeption {
        throw new UnsupportedOperationException("todo");
    }

    public StateMachine getModel(String smmid) throws StateMachineRegistryException, NoSuchModelExeption {
        throw new UnsupportedOperationException("todo");
    }

    public String[] getModels() throws StateMachineRegistryException {
        throw new UnsupportedOperationException("todo");
    }
}
