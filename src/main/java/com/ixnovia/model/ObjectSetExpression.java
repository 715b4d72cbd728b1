/*
 * An expression type that adds no members; Action.getTarget returns it.
 */
package com.ixnovia.model;

public interface ObjectSetExpression extends Expression {
    
}
