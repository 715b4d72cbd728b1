/*
 * A model element whose only added member is a text body.
 */
package com.ixnovia.model;

public interface Comment extends ModelElement {
    public String getBody();
}
