/*
 * A model element that exposes the parameters it carries as an array.
 */
package com.ixnovia.model;

public interface Event extends ModelElement {
    public Parameter[] getParameters();
}
