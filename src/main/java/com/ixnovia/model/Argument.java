/*
 * Pairs an argument's value expression with the action it belongs to.
 */
package com.ixnovia.model;

public interface Argument extends ModelElement {
    public Expression getValue();

    public Action getAction();
}
