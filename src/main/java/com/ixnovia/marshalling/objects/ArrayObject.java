/*
 * Contract for an array-like value that knows its element class and dimension, converts itself to
 * a Java array, and gives element access by position, by address or as a reference.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.proxies.ProxiedObject;

public interface ArrayObject extends Cloneable, NameRegister, Marshalled, Visitable, ProxiedObject {

    public Class getElementClass();
    
    public int getDimension();
    
    public Object toArray(Class c) throws ClassCastException;
        
    public Object[] getElements();
    
    public Object getElement(int pos) throws RScriptException;
    
    public Object query(Object address) throws RScriptException;
    
    public ObjectRef getElementRef(int pos) throws RScriptException;
    
}
