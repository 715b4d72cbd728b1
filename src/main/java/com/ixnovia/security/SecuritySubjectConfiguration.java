/*
 * Extends the state machine configuration with per-condition security settings, each keyed by a
 * state condition alias: roles tied to an activity, one owner role, and a StateConditionStrategy
 * per activity; every method declares NoSuchStateCondition for the alias.
 */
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
    void associateRole(String role, String actId, String scAlias) throws NoSuchStateCondition, NoSuchActivityException;
    void dissociateRole(String role, String actId, String scAlias) throws NoSuchStateCondition, NoSuchActivityException;
    Set getRoles(String actId, String scAlias) throws NoSuchStateCondition, NoSuchActivityException;
    void setOwnerRole(String role, String scAlias) throws NoSuchStateCondition;
    String getOwnerRole(String scAlias) throws NoSuchStateCondition;
    /**
     * The strategy decides how this condition's result combines with another one's, through
     * StateConditionStrategy.accept.
     */
    void setStrategy(String actId, StateConditionStrategy strategy, String scAlias) throws NoSuchStateCondition;
    StateConditionStrategy getStrategy(String actId, String scAlias) throws NoSuchStateCondition;
}
