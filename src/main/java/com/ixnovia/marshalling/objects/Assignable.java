/*
 * Declares a single operation that assigns another object's value to the implementor.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;

public interface Assignable {

    public void assign(Object obj) throws RScriptException,MarshallingException;
    
}
