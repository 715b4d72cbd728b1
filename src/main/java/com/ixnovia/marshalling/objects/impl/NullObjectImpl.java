/*
 * Represents the scripting null as a shared marshalled instance. The factory's newObject and
 * getNullObject return NULL, which marshals no content, prints as an empty string and refuses
 * method calls. Every NullObject compares equal to it under one constant hash, and visitor
 * dispatch goes through the proxy when one is set.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.NullObjectFactory;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.editors.NullObjectEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;

import org.w3c.dom.Element;

public final class NullObjectImpl extends AbstractMarshalledObject implements NullObject {
    
    public String toString(){
        return "";
    }

    /**
     * Throws an unchecked NullPointerException rather than RScriptException, so callers that catch
     * only RScriptException see it propagate.
     */
    public Object call(Object[] args)throws RScriptException{
        throw new java.lang.NullPointerException("Cannot call methods on NullObject.");
    }
    
    /**
     * Adds nothing under the parent element.
     */
    protected void marshallContent(Element parent,InstanceTable table)throws MarshallingException{
        return;
    }

    public Class getObjectFactoryClass(){
        return NullFactory.class;
    }
    
    public static Class getFactoryClass(){
        return NullFactory.class;
    }
    
    /**
     * Any NullObject counts as equal, including a proxy that implements NullObject. The constant
     * hash 0 keeps all equal objects consistent.
     */
    public boolean equals(Object o){
        return (o instanceof NullObject);
    }

    public int hashCode(){
        return 0;
    }

    public Object accept(Visitor visitor,Object data){
        Object proxy=this.getProxyObject();
        if (proxy==null)
            visitor.visit(this,data);
        else
            visitor.visit((NullObject)proxy,data);
        return data;
    }
    
    public Object acceptChildren(Visitor visitor,Object data){
        return data;
    }
    
    /**
     * Set by setProxyObject and used by accept when non-null. Because NULL is shared, a proxy set
     * on it is seen by every user of NULL.
     */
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
    
    /**
     * Shared instance returned by NullFactory.
     */
    public final static NullObject NULL=new NullObjectImpl();

    public static final class NullFactory extends AbstractObjectFactory implements NullObjectFactory{
            
        public Object newObject(String className,Object[] params)throws MarshallingException{
            return NULL;
        }
        
        public String getDefaultClass(){
            return NullObjectImpl.class.getName();
        }
        
        public NullObject getNullObject(){
            return NULL;
        }
        
        /**
         * Accepts only a decoded NullObject and reports anything else as MarshallingException.
         */
        public NullObject newNullObject(InputStream is)throws MarshallingException{
            Object obj=newObject(is);
            if (obj instanceof NullObject)
                return (NullObject)obj;
            throw new MarshallingException("Input stream contains no "+NullObject.class.getName()+" instance.");
        }
        
        public ObjectEditor newDefaultEditor(String className,Object object,Modifier modifier)throws ObjectEditorException{
            return new NullObjectEditor(object,modifier);
        }
    }
}
