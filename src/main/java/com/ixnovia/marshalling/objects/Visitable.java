/*
 * Lets a Visitor process an object or its children, passing an extra argument along and returning
 * a result.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Visitor;

public interface Visitable {
    Object accept(Visitor visitor, Object argument);
    
    Object acceptChildren(Visitor visitor, Object argument);
}
