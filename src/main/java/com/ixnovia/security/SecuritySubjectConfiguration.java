package com.ixnovia.security;

import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.statemachine.NoSuchStateCondition;
import com.ixnovia.statemachine.StateMachineConfiguration;

import java.util.Set;

/**
 * Konfiguracija automata stanja sa ulogama i strategijama koje povezuju
 * uslove stanja.
 */
public interface SecuritySubjectConfiguration extends StateMachineConfiguration {
    void associateRole(String condition, String transition, String role) throws NoSuchStateCondition, NoSuchActivityException;
    void dissociateRole(String condition, String transition, String role) throws NoSuchStateCondition, NoSuchActivityException;
    Set getRoles(String condition, String transition) throws NoSuchStateCondition, NoSuchActivityException;
    void setOwnerRole(String condition, String role) throws NoSuchStateCondition;
    String getOwnerRole(String condition) throws NoSuchStateCondition;
    void setStrategy(String condition, StateConditionStrategy strategy, String anotherCondition) throws NoSuchStateCondition;
    StateConditionStrategy getStrategy(String condition, String anotherCondition) throws NoSuchStateCondition;
}
