/*
 * Wraps a Long as a marshalled, scriptable number. The value is fixed by one of many constructors,
 * converted from text or other number wrappers, and increment and decrement return new instances
 * instead of changing this one. The class also casts other NumberObjects, stores its value into
 * Java arrays, compares by numeric wrapper and dispatches visitors through an optional proxy. A
 * nested Factory builds instances for the marshalling framework and supplies a text editor for
 * them.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.LongObjectFactory;
import com.ixnovia.marshalling.objects.NumberObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.editors.TextFieldEditor;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;

import java.io.InputStream;
import java.lang.reflect.Array;

public class LongObjectImpl extends PrimitiveTypeImpl implements LongObject {
    
    /**
     * The boxed value. The Long constructor can store null, and hashCode allows for that case.
     */
    private Long value;
    
    /**
     * Returns the shared ZERO constant, not a fresh instance.
     */
    public Object getDefault() {
        return ZERO;
    }

    public LongObjectImpl(){
        value=new Long(0L);
    }
    
    public LongObjectImpl(long value){
        this.value=new Long(value);
    }

    public LongObjectImpl(StringObject value){
        this(value.getString());
    }

    /**
     * Parses with Long.valueOf, so "42" gives 42, while "4.2" or "abc" throws
     * NumberFormatException.
     */
    public LongObjectImpl(String value){
        this.value=Long.valueOf(value);
    }

    public LongObjectImpl(Long value){
        this.value=value;
    }

    /**
     * Widens the smaller integer types without loss, so a ShortObject holding -5 yields -5L.
     */
    public LongObjectImpl(ShortObject value){
        this.value=new Long(value.getShort().shortValue());
    }

    public LongObjectImpl(ByteObject value){
        this.value=new Long(value.getByte().byteValue());
    }

    public LongObjectImpl(IntegerObject value){
        this.value=new Long(value.getInteger().intValue());
    }

    public LongObjectImpl(LongObject value){
        this.value=new Long(value.getLong().longValue());
    }
    
    /**
     * Goes through the text form, so it succeeds only if the DataObject's toString parses as a
     * long.
     */
    public LongObjectImpl(DataObject value)throws MarshallingException{
        this(value.toString());
    }
    
    public Long getLong(){
        return value;
    }

    public String toString(){
        return value.toString();
    }

    /**
     * Uses plain long arithmetic, so Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE.
     */
    public Object increment()throws RScriptException{
        return new LongObjectImpl(value.longValue()+1);
    }

    public Object decrement()throws RScriptException{
        return new LongObjectImpl(value.longValue()-1);
    }

    /**
     * Converts any NumberObject through Number.longValue, so a Double 3.9 becomes 3. The new
     * wrapper and the source are then passed to AnnotatedObjectFactory.adopt, and any other
     * argument is rejected.
     */
    public Object cast(Object arg)throws ClassCastException{
        if (arg instanceof NumberObject){
            return AnnotatedObjectFactory.adopt(new LongObjectImpl(((NumberObject)arg).getNumber().longValue()),arg);
        }else
            throw new ClassCastException("Invalid cast.");
    }

    /**
     * A primitive long slot is filled with Array.setLong. Otherwise the boxed Long is stored when
     * the slot type is Long or a supertype such as Number or Object, and other types such as int
     * fail.
     */
    public void insertToArray(Object array,int index,Class castClass)throws ClassCastException{
        if (castClass.equals(long.class))
                Array.setLong(array,index,value.longValue());
        else
        if (castClass.isAssignableFrom(Long.class))
            Array.set(array,index,value);
        else
            throw new ClassCastException("Bad cast.");
    }

    public Number getNumber(){
        return value;
    }

    /**
     * References are unwrapped first, and an RScriptException while unwrapping yields false. The
     * decision uses the other number's equals against a Long, so if its getNumber returns Integer
     * 5, it is not equal to Long 5.
     */
    public boolean equals(Object arg){
        try{
            if (arg instanceof ObjectRef)
                arg=((ObjectRef)arg).getObject();
            if (!(arg instanceof NumberObject))
                return false;
            return ((NumberObject)arg).getNumber().equals(value);
        }catch(RScriptException e){
            // return false - below
        }
        return false;
    }

    /**
     * Agrees with equals for Long-backed numbers and falls back to the identity hash when value is
     * null.
     */
    public int hashCode(){
        if (value!=null)
            return value.hashCode();
        else
            return super.hashCode();
    }

    /**
     * Shared zero instance returned by getDefault.
     */
    public final static LongObject ZERO=new LongObjectImpl(0L);

    /**
     * Factory used by the marshalling framework. newObject ignores the requested class name and
     * always builds LongObjectImpl from the parameters.
     */
    public static class Factory extends AbstractMarshalledObject.Factory implements LongObjectFactory {
        
        public Object newObject(String className,Object[] params)throws MarshallingException{
            return super.newObject(LongObjectImpl.class.getName(),params);
        }
        
        public String getDefaultClass(){
            return LongObjectImpl.class.getName();
        }
        
        public LongObject newLongObject(){
            return new LongObjectImpl(0L);
        }

        public LongObject newLongObject(long lval){
            return new LongObjectImpl(lval);
        }

        public LongObject newLongObject(String lval)throws MarshallingException{
            return new LongObjectImpl(lval);
        }

        public LongObject newLongObject(LongObject obj){
            return new LongObjectImpl(obj);
        }

        //creates object from persistent storage
        public LongObject newLongObject(InputStream is)throws MarshallingException{
            // A decoded object of any other type is reported as MarshallingException instead of
            // being cast.
            Object um=newObject(is);
            if (um instanceof LongObject)
                return (LongObject)um;
            throw new MarshallingException("Input stream contains no "+LongObject.class.getName()+" instance.");
        }
        
        /**
         * The editor turns entered text into a new LongObjectImpl, so non-numeric text throws
         * NumberFormatException from Long.valueOf.
         */
        public ObjectEditor newDefaultEditor(String className,Object object,Modifier modifier)throws ObjectEditorException{
            return new TextFieldEditor(object,modifier){
                protected Object prepareObject(String value){
                    return new LongObjectImpl(value);
                }
            };
        }

    }
    
    /**
     * When a proxy has been set, the visitor is given the proxy in place of this object. The data
     * argument is returned unchanged.
     */
    public Object accept(Visitor visitor,Object data){
        Object proxy=this.getProxyObject();
        if (proxy==null)
            visitor.visit(this,data);
        else
            visitor.visit((LongObject)proxy,data);
        return data;
    }
    
    /**
     * A plain number has no children to visit.
     */
    public Object acceptChildren(Visitor visitor,Object data){
        return data;
    }
    
    public Class getObjectFactoryClass(){
        return Factory.class;
    }
    
    public static Class getFactoryClass(){
        return Factory.class;
    }
}
