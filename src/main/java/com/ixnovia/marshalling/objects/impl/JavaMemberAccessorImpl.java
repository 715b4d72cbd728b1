/*
 * Binds a class, a target instance and a member name so that script code can reach that member
 * through reflection. call looks up and invokes a method, getObject and assign read and write a
 * declared field, and get moves one level down into a field's value to reach a nested member.
 * Arguments and results pass through JavaMapper in both directions. Reflective and mapping
 * failures are rethrown as RScriptException, or as NameRegisterException in get.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.objects.Decrementable;
import com.ixnovia.marshalling.objects.Incrementable;
import com.ixnovia.marshalling.objects.JavaMemberAccessor;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.RScriptException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class JavaMemberAccessorImpl implements JavaMemberAccessor {

    
    /**
     * The class searched for members. It can differ from the instance's runtime class, because get
     * passes the field's declared type instead.
     */
    private Class clazz; 
    /**
     * The target of invocation and field access. With null, reflection can reach only static
     * members.
     */
    private Object instance;
    private String member;
    
    public JavaMemberAccessorImpl(Class clazz,Object instance,String member){
        this.clazz=clazz;
        this.instance=instance;
        this.member=member;
    }
    
    /**
     * Order matters here. Method lookup uses classes determined from the arguments as received,
     * and only after that are the arguments replaced by their mapped JVM forms for invoke.
     */
    public Object call(Object[] args)throws RScriptException{
        try{
            //create class array from the instances
            Class[] classes=JavaMapper.determine(args);
            
            Method methodInstance=JavaMapper.getMethod(clazz,member,classes);
            
            //map scripting space objects to JVM objects
            args=JavaMapper.mapFromRScript(args);
            
            // methods declared in a non-public class must be made accessible before invoking
            if (!Modifier.isPublic(methodInstance.getDeclaringClass().getModifiers()))
                methodInstance.setAccessible(true);

            // call the initialized JVM object's method
            Object obj=methodInstance.invoke(instance,args);
            
            //create an adopted instance - maps JVM object methods to scripting space
            return JavaMapper.mapFromJava(obj);
        }catch(JavaMapperException e){
            // Each mapping or reflective failure becomes an RScriptException with this accessor as
            // its source. This includes an exception thrown by the invoked method itself, which
            // arrives wrapped in InvocationTargetException.
            throw new RScriptException(this,e);
        }catch(NoSuchMethodException e){
            throw new RScriptException(this,e);
        }catch(IllegalArgumentException e){
            throw new RScriptException(this,e);
        }catch(IllegalAccessException e){
            throw new RScriptException(this,e);
        }catch(InvocationTargetException e){
            throw new RScriptException(this,e);
        }
    }

    /**
     * getDeclaredField finds only fields declared directly on clazz, not inherited ones. The field
     * is not made accessible, so reading a field hidden by Java access rules raises
     * IllegalAccessException, which is reported as RScriptException.
     */
    public Object getObject()throws RScriptException{
        try{
            Field field=clazz.getDeclaredField(member);
            return JavaMapper.mapFromJava(field.get(instance));
        }catch(NoSuchFieldException e){
            throw new RScriptException(this,e);
        }catch(SecurityException e){
            throw new RScriptException(this,e);
        }catch(IllegalAccessException e){
            throw new RScriptException(this,e);
        }
    }

    /**
     * Uses the same field lookup rules as getObject. The script value is mapped to its JVM form
     * before Field.set stores it on the instance.
     */
    public void assign(Object value)throws RScriptException{
        try{
            Field field=clazz.getDeclaredField(member);
            field.set(instance,JavaMapper.mapFromRScript(value));
        }catch(NoSuchFieldException e){
            throw new RScriptException(this,e);
        }catch(SecurityException e){
            throw new RScriptException(this,e);
        }catch(IllegalAccessException e){
            throw new RScriptException(this,e);
        }catch(JavaMapperException e){
            throw new RScriptException(this,e);
        }
    }

    /**
     * Reads the field through getObject and only returns the incremented result. assign is not
     * called, so the field keeps its old value unless the caller stores the result.
     */
    public Object increment()throws RScriptException{
        if (!(this.getObject() instanceof Incrementable))
            throw new RScriptException(this,"Referenced value '"+this.getObject().toString()+"' value is not incrementable.");
        return ((Incrementable)this.getObject()).increment();
    }

    /**
     * Works like increment, but requires the field value to be Decrementable.
     */
    public Object decrement()throws RScriptException{
        if (!(this.getObject() instanceof Decrementable))
            throw new RScriptException(this,"Referenced value '"+this.getObject().toString()+"' value is not decrementable.");
        return ((Decrementable)this.getObject()).decrement();
    }

    /**
     * Describes the accessor by its target instance, so a null instance makes this throw
     * NullPointerException.
     */
    public String toString(){
        return instance.toString();
    }

    /**
     * Resolves one level down: the current member must be a field, and its declared type and
     * current value become the class and instance of a new accessor for name. For example, member
     * "a" with name "b" yields an accessor for b on the value of field a.
     */
    public Object get(String name)throws NameRegisterException{
        try{
            Field field=clazz.getDeclaredField(member);
            return new JavaMemberAccessorImpl(field.getType(),field.get(instance),name);
        }catch(NoSuchFieldException e){
            throw new NameRegisterException(e);
        }catch(SecurityException e){
            throw new NameRegisterException(e);
        }catch(IllegalArgumentException e){
            throw new NameRegisterException(e);
        }catch(IllegalAccessException e){
            throw new NameRegisterException(e);
        }
    }

    public void update(String name,Object value)throws NameRegisterException{
        // does nothing
    }

    public boolean has(String name){
        // the result is always true
        return true;
    }

}
