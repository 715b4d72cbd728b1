/*
 * Translates values between R-Script's marshalled objects and plain Java values so that Java
 * methods and constructors can be called by reflection. determine and determineClass map an
 * R-Script value to a primitive or a boxed Java type, mapFromJava wraps a Java result back into an
 * R-Script object, and the mapFromRScript overloads unwrap a value either by its own type or by
 * the parameter type it must fill. getMethod matches parameter types against classes such as those
 * determine gives, and getConstructor matches against the argument objects themselves; each
 * returns the first public member that fits.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.CharObject;
import com.ixnovia.marshalling.objects.DateObject;
import com.ixnovia.marshalling.objects.DocumentObject;
import com.ixnovia.marshalling.objects.DoubleObject;
import com.ixnovia.marshalling.objects.FloatObject;
import com.ixnovia.marshalling.objects.FolderObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.JavaClassWrapper;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Date;

public class JavaMapper {

    
    // R-Script object to Java type.
    public static Class determine(Object obj) throws RScriptException{
        
        // A reference is resolved first and its RScriptException propagates; primitive classes are
        // returned for the scalar types, so an IntegerObject gives int.class, which getMethod
        // matches only to an int parameter.
        if (obj instanceof ObjectRef)
            obj = ((ObjectRef)obj).getObject();
        if (obj instanceof StringObject)
            return String.class;
        if (obj instanceof CharObject)
            return char.class;
        if (obj instanceof ByteObject)
            return byte.class;
        if (obj instanceof ShortObject)
            return short.class;
        if (obj instanceof IntegerObject)
            return int.class;
        if (obj instanceof LongObject)
            return long.class;
        if (obj instanceof FloatObject)
            return float.class;
        if (obj instanceof DoubleObject)
            return double.class;
        if (obj instanceof BooleanObject)
            return boolean.class;
        if (obj instanceof DateObject)
            return Date.class;
        if (obj instanceof FolderObject)
            return RepositoryFolder.class;
        if (obj instanceof DocumentObject)
            return RepositoryDocument.class;
        // A wrapper is described by its instance's runtime class, so a wrapper without an instance
        // throws NullPointerException.
        if (obj instanceof JavaClassWrapperImpl)
            return ((JavaClassWrapperImpl)obj).getJavaInstance().getClass(); 
        // Otherwise fall back to the object's own class
        return obj.getClass();
    }
    
    /**
     * Same checks in the same order as determine, but the scalar types give boxed classes, so an
     * IntegerObject yields Integer.class and a CharObject Character.class.
     */
    public static Class determineClass(Object obj) throws RScriptException{
        
        if (obj instanceof ObjectRef)
            obj = ((ObjectRef)obj).getObject();
        if (obj instanceof StringObject)
            return String.class;
        if (obj instanceof CharObject)
            return Character.class;
        if (obj instanceof ByteObject)
            return Byte.class;
        if (obj instanceof ShortObject)
            return Short.class;
        if (obj instanceof IntegerObject)
            return Integer.class;
        if (obj instanceof LongObject)
            return Long.class;
        if (obj instanceof FloatObject)
            return Float.class;
        if (obj instanceof DoubleObject)
            return Double.class;
        if (obj instanceof BooleanObject)
            return Boolean.class;
        if (obj instanceof DateObject)
            return Date.class;
        if (obj instanceof FolderObject)
            return RepositoryFolder.class;
        if (obj instanceof DocumentObject)
            return RepositoryDocument.class;
        if (obj instanceof JavaClassWrapperImpl)
            return ((JavaClassWrapperImpl)obj).getJavaInstance().getClass(); 
        // Otherwise fall back to the object's own class
        return obj.getClass();
    }
    
    
    public static Class[] determine(Object[] obj) throws JavaMapperException,RScriptException {
        
        // One class per argument in the same order; a null element throws NullPointerException
        // inside determine, as its fallback calls getClass.
        Class[] classes = new Class[obj.length];
        for (int i=0; i < obj.length; i++){
            classes[i] = JavaMapper.determine(obj[i]);
            if (classes[i] == null)
                throw new JavaMapperException("Cannot determine the appropriate Java class for object '"+ obj[i] + "'");
        }
        return classes;
    }
    

    public static Class[] determineClasses(Object[] obj) throws JavaMapperException,RScriptException {
        
        // Same as the array form of determine, with boxed classes for scalars.
        Class[] classes = new Class[obj.length];
        for (int i=0; i < obj.length; i++){
            classes[i] = JavaMapper.determineClass(obj[i]);
            if (classes[i] == null)
                throw new JavaMapperException("Cannot determine the appropriate Java class for object '"+ obj[i] + "'");
        }
        return classes;
    }
    
    
    // Mapping from Java to R-Script.

    public static Object mapFromJava(Object obj){
        
        // Java null becomes the shared null object; each scalar box, Date, folder and document
        // gets its matching R-Script object, and anything else is wrapped in a
        // JavaClassWrapperImpl.
        if (obj == null) return MarshallingUtils.getNullObject();
        if (obj instanceof String) return MarshallingUtils.newStringObject((String)obj);
        if (obj instanceof Character) return MarshallingUtils.newCharObject((Character)obj);
        if (obj instanceof Byte) return MarshallingUtils.newByteObject((Byte)obj);
        if (obj instanceof Short) return MarshallingUtils.newShortObject((Short)obj);
        if (obj instanceof Integer) return MarshallingUtils.newIntegerObject((Integer)obj);
        if (obj instanceof Long) return MarshallingUtils.newLongObject((Long)obj);
        if (obj instanceof Float) return MarshallingUtils.newFloatObject((Float)obj);
        if (obj instanceof Double) return MarshallingUtils.newDoubleObject((Double)obj);
        if (obj instanceof Boolean) return MarshallingUtils.getBooleanObject((Boolean)obj);
        if (obj instanceof Date) return MarshallingUtils.newDateObject((Date)obj);
        if (obj instanceof RepositoryFolder) return MarshallingUtils.newFolderObject((RepositoryFolder)obj);
        if (obj instanceof RepositoryDocument) return MarshallingUtils.newDocumentObject((RepositoryDocument)obj);
        return new JavaClassWrapperImpl(obj);
    }
    
    
    // ===================================
    // Mapping from R-Script to JAVA
    // -----------------------------------
    // Based on objects data
    // ===================================
    
    public static Object mapFromRScript(Object obj) throws JavaMapperException {
        
        // A reference that cannot be resolved is rethrown as JavaMapperException.
        try{
            if (obj instanceof ObjectRef)
                obj = ((ObjectRef)obj).getObject();
        } catch (RScriptException e){
            throw new JavaMapperException(e);
        }
        // Each R-Script type yields its Java value; a FolderObject has no case here and, like any
        // unlisted type, is returned as the R-Script object itself.
        if (obj instanceof NullObject) return null;
        if (obj instanceof StringObject) return ((StringObject)obj).getString();
        if (obj instanceof CharObject) return ((CharObject)obj).getCharacter();
        if (obj instanceof ByteObject) return ((ByteObject)obj).getByte();
        if (obj instanceof ShortObject) return ((ShortObject)obj).getShort();
        if (obj instanceof IntegerObject) return ((IntegerObject)obj).getInteger();
        if (obj instanceof LongObject) return ((LongObject)obj).getLong();
        if (obj instanceof FloatObject) return ((FloatObject)obj).getFloat();
        if (obj instanceof DoubleObject) return ((DoubleObject)obj).getDouble();
        if (obj instanceof BooleanObject) return ((BooleanObject)obj).getBoolean();
        if (obj instanceof DateObject) return ((DateObject)obj).getDate();
        if (obj instanceof DocumentObject) return ((DocumentObject)obj).getDocument();
        if (obj instanceof DateObject) return ((DateObject)obj).getDate();
        // A wrapper yields its instance, which is null for a wrapper built from a class alone.
        if (obj instanceof JavaClassWrapperImpl) return ((JavaClassWrapperImpl)obj).getJavaInstance();
        return obj;
    }
    
    
    // ===================================
    // Mapping from R-Script to JAVA
    // -----------------------------------
    // Based on only method/constructor argument type
    // ===================================
    
    public static Object mapFromRScript(Object obj, Class cls){
        
        // Numeric and boolean targets are parsed from the value's toString text, so an
        // IntegerObject 42 fills a long parameter as 42L, while a value printing as 3.5 makes an
        // int target throw NumberFormatException.
        if (cls.equals(byte.class) || cls.equals(Byte.class)) return new Byte(obj.toString());
        if (cls.equals(short.class) || cls.equals(Short.class)) return new Short(obj.toString());
        if (cls.equals(int.class) || cls.equals(Integer.class)) return new Integer(obj.toString());
        if (cls.equals(long.class) || cls.equals(Long.class)) return new Long(obj.toString());
        if (cls.equals(float.class) || cls.equals(Float.class)) return new Float(obj.toString());
        if (cls.equals(double.class) || cls.equals(Double.class)) return new Double(obj.toString());
        // new Boolean gives true only for text equal to "true" ignoring case; any other text,
        // including "1", gives false.
        if (cls.equals(boolean.class) || cls.equals(Boolean.class)) return new Boolean(obj.toString());
        if (cls.equals(String.class)){
            // Any value fills a String parameter with its toString text.
            return new String(obj.toString());
        }
        // A Date parameter is filled only from a DateObject; other values fall through to the
        // instance check.
        if (obj instanceof DateObject && cls.equals(Date.class)){
            return ((DateObject)obj).getDate();
        }
        // For other target types an instance is passed as the object itself.
        if (cls.isInstance(obj)){
            return obj;
        }
        // A NullObject reaches this only for non-scalar, non-String targets that it is not an
        // instance of; for numeric and boolean targets its toString text is parsed instead.
        if (obj instanceof NullObject) return null;
        // Unsupported pairings throw the unchecked IllegalArgumentException, not
        // JavaMapperException.
        throw new IllegalArgumentException("Cannot convert value " + obj + " to " + cls.getName());
    }
    
    
    public static Object[] mapFromJava(Object[] obj){
        
        Object[] objects = new Object[obj.length];
        for (int i=0; i < obj.length; i++){
            // Elements convert one by one, so a null element becomes the shared null object.
            objects[i] = JavaMapper.mapFromJava(obj[i]);
        }
        return objects;
    }
    
    
    public static Object[] mapFromRScript(Object[] obj) throws JavaMapperException {
    		
        Object[] objects = new Object[obj.length];
        for (int i=0; i < obj.length; i++){
        		objects[i] = JavaMapper.mapFromRScript(obj[i]);
        }
        return objects;
    }
    
    
    public static Object[] mapFromRScript(Object[] obj, Class[] classes) throws JavaMapperException {
    		
        // classes must have at least as many entries as obj, in the same order; a shorter array
        // throws ArrayIndexOutOfBoundsException and extra entries are ignored.
        Object[] objects = new Object[obj.length];
        
        for (int i=0; i < obj.length; i++){
        		objects[i] = JavaMapper.mapFromRScript(obj[i], classes[i]);
        }
        return objects;
    }
    
    
    public static Method getMethod(Class clazz, String methodName, Class[] argClasses) throws NoSuchMethodException {
        
        // getMethods lists public methods, inherited ones included, in no particular order, so
        // with several matching overloads the one returned depends on that order.
        Method[] methods = clazz.getMethods();
        
        Method method;
        Class[] args;
        
        int j;
        
        for (int i=0; i < methods.length; i++){
            
            method = methods[i];

            if (method.getName().equals(methodName)){
                
                args = method.getParameterTypes();
                if (args.length == argClasses.length){
                    if (args.length == 0){
                        return method;
                    }

                    for (j=0; j < args.length; j++){
                            
                        // A NullObject argument fits any parameter; otherwise the parameter must
                        // equal or be a supertype of the argument class. For argument classes
                        // {int.class}, foo(int) matches by equality, while foo(Integer) and
                        // foo(long) do not, because neither is assignable from int.class.
                        if (NullObject.class.isAssignableFrom(argClasses[j]) || args[j].equals(argClasses[j]) || args[j].isAssignableFrom(argClasses[j])) {
                            // A method is returned only once its last parameter has matched; the
                            // first mismatch breaks out to try the next method.
                            if (j == args.length - 1) {
                                // This was the last argument...
                                return method;
                            }
                            continue;
                        }
                        break;
                    }
                }
            }
        }
        // The argument classes are printed with the array's default toString, not as a list of
        // names.
        throw new NoSuchMethodException("No such method " + methodName + "(" + argClasses + ") found in class " + clazz + ".");
    }
    
    
    public static Constructor getConstructor(Class clazz, Object[] args) throws NoSuchMethodException {
        
        // Only public constructors are searched, in the order getConstructors gives, and the first
        // whose parameters all accept the arguments wins.
        Constructor[] constructors = clazz.getConstructors();
        
        Constructor constructor;
        Class[] cargs;
        
        int j;
        
        for (int i=0; i < constructors.length; i++){
            
            constructor = constructors[i];
            cargs = constructor.getParameterTypes();
            
            if (cargs.length == args.length){
                if (cargs.length == 0){
                    return constructor;
                }
                
                for (j=0; j < args.length; j++){
                    
                    // Unwrap wrapped Java instances before matching them against the parameter types
                    if (args[j] instanceof JavaClassWrapper){
                        // This writes into the caller's args array, so each wrapper reached here
                        // stays replaced by its instance afterwards, whether or not a constructor
                        // matches.
                        args[j] = ((JavaClassWrapper)args[j]).getJavaInstance();                        
                    }
                    
                    // Arguments must be non-null, since isAssignable calls getClass on them.
                    if (JavaMapper.isAssignable(args[j], cargs[j])){
                        if (j == args.length - 1) {
                            // This was the last argument...
                            return constructor;
                        }
                        continue;
                    }
                    break;
                }
            }
        }
        throw new NoSuchMethodException("No such constructor found in class " + clazz + ".");
    }
    
    
    private static boolean isAssignable(Object obj, Class constrArgClass) {
        
        Class objClass = obj.getClass(); 
        if (constrArgClass.isPrimitive()){
            // A primitive parameter is swapped for its wrapper by reading the default element of a
            // one-element array: for int.class the element is Integer 0, so an Integer argument
            // matches an int parameter.
            constrArgClass = Array.get(Array.newInstance(constrArgClass, 1), 0).getClass();
        }
        if (constrArgClass.equals(objClass) || constrArgClass.isAssignableFrom(objClass)){
            return true;
        }
        // Only interfaces declared directly by the argument's own class are examined here.
        Class[] objIntfs = objClass.getInterfaces();
        for (int i=0; i < objIntfs.length; i++){
            Class objIntf = objIntfs[i];
            if (constrArgClass.equals(objIntf) || constrArgClass.isAssignableFrom(objIntf)){
                return true;
            }
        }
        return false;
    }
}
