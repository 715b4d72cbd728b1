package com.ixnovia.model;

/**
 * Expression evaluated in an action local environment that represents the activity
 */
public interface ActionExpression extends Expression {
    
}
