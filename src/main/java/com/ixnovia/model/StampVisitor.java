/*
 * Callback that Stamp.accept invokes, passing a data value through.
 */
package com.ixnovia.model;

public interface StampVisitor {
    Object visit( Stamp combinatorStamp, Object data );
}
