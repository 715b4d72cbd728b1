/*
 * Base class for primitive wrappers. They marshal themselves as a single text node holding
 * toString, keep an optional proxy for visitor dispatch, and report themselves as the real object.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.objects.PrimitiveType;

import java.io.Serializable;

import org.w3c.dom.Element;

public abstract class PrimitiveTypeImpl extends AbstractMarshalledObject implements PrimitiveType,Serializable {
    
    /**
     * Subclasses control the stored text through toString, so a LongObjectImpl holding 42 writes
     * the text 42.
     */
    protected void marshallContent(Element parent,InstanceTable table)throws MarshallingException{
        parent.appendChild(parent.getOwnerDocument().createTextNode(this.toString()));
    }
    
    private Object proxy;
    
    public Object getProxyObject(){
        return proxy;
    }
    
    public Object getRealObject(){
        return this;
    }
    
    public void setProxyObject(Object obj){
        proxy=obj;
    }
}
