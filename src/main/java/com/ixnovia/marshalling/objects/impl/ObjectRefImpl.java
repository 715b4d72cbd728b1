/*
 * Holds a mutable reference to any object and forwards script operations to it. call requires a
 * Callable target. increment and decrement replace the held value with the result and return the
 * reference itself. get, update and has require a NameRegister. assign simply replaces the target,
 * with no mapping or type check.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.objects.Callable;
import com.ixnovia.marshalling.objects.Decrementable;
import com.ixnovia.marshalling.objects.Incrementable;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;

public class ObjectRefImpl implements ObjectRef {
    
    public ObjectRefImpl(Object obj){
        this.obj=obj;
    }
    
    public Object getObject()throws RScriptException{
        return obj;
    }

    public void assign(Object arg)throws RScriptException,MarshallingException{
        obj=arg;
    }

    /**
     * Null is checked first only to give a clearer message, since instanceof alone would also
     * reject it.
     */
    public Object call(Object[] args)throws RScriptException{
        if (obj==null)
            throw new RScriptException(this,"The reference is not assigned.");
        if (!(obj instanceof Callable))
            throw new RScriptException(this,"This reference does not point to a callable instance.");
        return ((Callable)obj).call(args);
    }

    /**
     * The result is stored back into the reference. For example, a reference holding LongObject 7
     * ends up holding 8, and this reference is returned.
     */
    public Object increment()throws RScriptException{
        if (!(obj instanceof Incrementable))
            throw new RScriptException(this,"Referenced value '"+obj+"' value is not incrementable.");
        obj=((Incrementable)obj).increment();
        return this;
    }

    public Object decrement()throws RScriptException{
        if (!(obj instanceof Decrementable))
            throw new RScriptException(this,"Referenced value '"+obj+"' value is not decrementable.");
        obj=((Decrementable)obj).decrement();
        return this;
    }

    public String toString(){
        return obj==null?"null":obj.toString();
    }

    /**
     * Package-private, so classes in this package can read or replace the target directly. Null
     * means unassigned.
     */
    Object obj;

    public Object get(String name)throws NameRegisterException{
        if (!(obj instanceof NameRegister))
            throw new NameRegisterException("The referenced object '"+obj+"' is not a NameRegister instance.");
        return ((NameRegister)obj).get(name);
    }

    public void update(String name,Object value)throws NameRegisterException{
        if (!(obj instanceof NameRegister))
            throw new NameRegisterException("The referenced object '"+obj+"' is not a NameRegister instance.");
        ((NameRegister)obj).update(name,value);
    }

    /**
     * Throws an unchecked IllegalStateException, because has declares no checked exception.
     */
    public boolean has(String name){
        if (!(obj instanceof NameRegister))
            throw new IllegalStateException("The referenced object '"+obj+"' is not a NameRegister instance.");
        return ((NameRegister)obj).has(name);
    }
}
