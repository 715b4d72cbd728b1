/*
 * An action that adds a reference to the state it completes.
 */
package com.ixnovia.model;

public interface CompletionAction extends Action {
    public State getCompletedState();
}
