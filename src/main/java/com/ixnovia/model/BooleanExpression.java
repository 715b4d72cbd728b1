package com.ixnovia.model;

/**
 * Denotes an Expression that evaluates to a boolean.
 */
public interface BooleanExpression extends Expression {

}
