/*
 * This package's own Callable: invocation with an argument array that may throw RScriptException.
 */
package com.ixnovia.marshalling.objects;

public interface Callable {
    
    public Object call(Object[] args) throws RScriptException;
    
}
