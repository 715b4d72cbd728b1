/*
 * A model element that adds no members; Classifier extends it as a supertype.
 */
package com.ixnovia.model;

public interface GeneralizableElement extends ModelElement {
}
