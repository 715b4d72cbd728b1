/*
 * Extends the container administrator with access to model registries and to models held by id,
 * reporting an unregistered model id as NoSuchModelExeption.
 */
package com.ixnovia.statemachine;

import com.ixnovia.active.ActiveContainerAdministrator;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.active.Registry;

/**
 * State machine container administrator allows to administrate models in state
 * machine container.
 */
public interface StateMachineContainerAdministrator extends ActiveContainerAdministrator {
    Registry[] getModelRegistries();

    Registry getModelRegistry(String registryId) throws NoSuchActivityException;

    /**
     * StateMachineRegistryException is unchecked, so listing it here does not oblige callers to
     * catch it.
     */
    void unregisterModel(String mmid) throws StateMachineRegistryException, NoSuchModelExeption;

    com.ixnovia.model.StateMachine getModel(String mmid) throws StateMachineRegistryException, NoSuchModelExeption;

    String[] getModels() throws StateMachineRegistryException;

    boolean hasModelRegistered(String mmid);
}
