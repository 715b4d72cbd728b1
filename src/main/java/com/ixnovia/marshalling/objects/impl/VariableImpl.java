package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.ObjectFactoryMap;
import com.ixnovia.marshalling.ObjectReference;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.Callable;
import com.ixnovia.marshalling.objects.Castable;
import com.ixnovia.marshalling.objects.Decrementable;
import com.ixnovia.marshalling.objects.Incrementable;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.Variable;
import com.ixnovia.marshalling.proxy.ProxyUtils;
import com.ixnovia.metadata.Annotated;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Implementation of the Variable interface.
 */
public class VariableImpl implements Variable, Marshalled {

  private Object obj;
  private final String id;
  private Class clazz; // variable type
  private int dim;     // for array variables
  
  /**
   * Creates a new Variable instance. The referenced object is the type's
   * ZERO constant if it has one, otherwise null.
   * @param clazz a Class that represents the variable type.
   * @param id the variable name.
   */
  public VariableImpl(Class clazz, String id) 
    throws RScriptException {
    this.clazz = clazz;    
    this.id = id;

    try {
      // A public static field named ZERO supplies the initial value; any lookup or access failure
      // leaves obj null.
      Field primitiveZero = clazz.getField("ZERO");
      obj = primitiveZero.get(null);
    } catch (NoSuchFieldException e) {
      // non-primitive type, ignore
    } catch (SecurityException e) {
    } catch (IllegalAccessException e) {
    }
  }

  /**
   * Creates a new Variable instance. If the obj parameter is NULL variable is 
   * set to work as 'null' variable usual in Java. Also if the clazz param represents a class in RScrip, 
   * the obj can be an instance of JavaClassWrapper or a class implementing the class represented by 
   * the clazz parameter.
   *
   * @param clazz a Class that represents the variable type.
   * @param id the variable name.
   * @param obj an objcet to refernce to.
   * @throws RScriptException if the initial value cannot be assigned.
   */  
  public VariableImpl(Class clazz, String id, Object obj) 
    throws RScriptException {
    this.clazz = clazz;
    // NullObjectImpl.NULL bypasses the type check so a typed variable can hold the script null
    // value.
    this.obj = obj == NullObjectImpl.NULL ? obj : checkClass(obj);
    this.id = id;
  }

  /**
   * Creates a new array Variable instance with null referenced object.
   * @param clazz a Class that represents the variable type.
   * @param dim dimension of the array type.
   * @param id the variable name.
   */
  public VariableImpl(Class clazz, int dim, String id) 
    throws RScriptException {
    this.dim = dim;
    this.clazz = clazz;    

    this.id = id;
  }


  /**
   * Creates a new array Variable instance referencing the given array object.
   *
   * @param clazz a Class that represents the variable type.
   * @param dim dimension of the array type.
   * @param id the variable name.
   * @param obj an objcet to refernce to.
   * @throws RScriptException if the initial value cannot be assigned.
   */  
  public VariableImpl(Class clazz, int dim, String id, Object obj) 
    throws RScriptException {
    this.clazz = clazz;
    this.dim = dim;
    
    // checkArrayClass lets null and NULL through; any other value that is not an ArrayObject
    // fails with RScriptException.
    this.obj = checkArrayClass(obj);
    this.id = id;
  }
  
  public Object getObject() {
    return this.obj;
  }

  public String getId() {
    return this.id;
  }

  public String getDivertHandlerClass()  {
    return null;
  }

  public void assign(Object obj) 
    throws RScriptException, MarshallingException {
    // Array variables are checked by dimension and element class only; they never take the
    // ObjectReference or factory path.
    if (this.dim > 0) {
      this.obj = checkArrayClass(obj);
    } else {
      // An ObjectReference held here receives the new value itself, so this variable keeps
      // pointing at the same reference.
      if (this.obj instanceof ObjectReference) {
      	// delegate the assignment to the referenced object
      	((ObjectReference)this.obj).assign(obj, null);        
      } else {
        this.obj = checkClass(obj);      	
      }
    }
  }
  
  /**
   * Calles this variable.
   *
   * @param args arguments to be passed to this call.
   * @return returns the call result.
   */
  public Object call(Object [] args) 
    throws RScriptException {
		if (this.obj == null) {
		  throw new RScriptException(this, "The reference is not assigned.");
		}
		if (!(this.obj instanceof Callable)) {
		  throw new RScriptException(this, "This reference does not point to a callable instance.");		  
		}
		return ((Callable)this.obj).call(args);  	
  }
  
  public Object increment() 
  	throws RScriptException {
    if (!(this.obj instanceof Incrementable)) {
      throw new RScriptException(this, "Referenced value '"+obj+"' value is not incrementable.");
    }
    // Increment returns a fresh variable with the same type and name; this variable's own value is
    // left unchanged.
    return new VariableImpl(this.clazz, this.id, ((Incrementable)this.obj).increment());      
  }

  public Object decrement() 
  	throws RScriptException {
    if (!(this.obj instanceof Decrementable)) {
      throw new RScriptException(this, "Referenced value '"+obj+"' value is not decrementable.");
    }
    // Like increment, the result is a new variable and this one keeps its old value.
    return new VariableImpl(this.clazz, this.id, ((Decrementable)this.obj).decrement());      
  }
  
  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return this.obj == null ? "null" : this.obj.toString();
  }

  /* (non-Javadoc)
   * @see com.ixnovia.marshalling.objects.NameRegister#get(java.lang.String)
   */
  public Object get(String id) 
    throws NameRegisterException {
		if (!(this.obj instanceof NameRegister)) {
		  throw new NameRegisterException("The referenced object '"+obj+
		      "' is not a NameRegister instance.");
		}
		return ((NameRegister)this.obj).get(id);      
  }

  /* (non-Javadoc)
   * @see com.ixnovia.marshalling.objects.NameRegister#update(java.lang.String, java.lang.Object)
   */
  public void update(String id, Object ref) 
    throws NameRegisterException {
		if (!(this.obj instanceof NameRegister)) {
		  throw new NameRegisterException("The referenced object '"+obj+
		      "' is not a NameRegister instance.");
		}
		((NameRegister)this.obj).update(id, ref);      
  }

  /* (non-Javadoc)
   * @see com.ixnovia.marshalling.objects.NameRegister#has(java.lang.String)
   */
  public boolean has(String id) {
		// Unlike get and update, has() cannot throw a checked exception, so a non-register value
		// raises IllegalStateException.
		if (!(this.obj instanceof NameRegister)) {
		  throw new IllegalStateException("The referenced object '"+obj+
		      "' is not a NameRegister instance.");
		}
		return ((NameRegister)this.obj).has(id);      
  }

  
  /**
   * Returns the value to store: the same object, a factory-converted or cast object, or a
   * JavaClassWrapperImpl around a non-internal object.
   */
  public Object checkClass(Object obj) 
    throws RScriptException {
    // A wrapper is unwrapped, its inner instance checked, and rewrapped under this variable's
    // type; the check's converted result is dropped.
    if (obj instanceof JavaClassWrapperImpl) {      	
    	Object inst = ((JavaClassWrapperImpl)obj).getJavaInstance();
    	checkClass(inst);
    	return new JavaClassWrapperImpl(clazz, inst);
    }

    // oo keeps the value as passed, because obj is replaced by the annotated object and then
    // possibly by a converted one.
    Object oo = obj;
    if (obj instanceof Annotated) {
	    obj = ((Annotated)obj).getAnnotatedObject();
    }

    // not assignable: convert or cast it through the type's object factory
    if (!ProxyUtils.isAssignableFrom(clazz, obj)) {
        
        ObjectFactory fact = null;
        try {
            // First try the type's factory as a converter, passing the value as the single
            // constructor argument.
            fact = ObjectFactoryMap.getInstance().newFactory(clazz.getName());
            obj = fact.newObject(clazz.getName(), new Object[]{obj});        
        } catch (MarshallingException e) {      
            try {
                // No factory means no cast is possible, so the factory lookup error is reported
                // directly.
                if (fact == null) {
                  throw new RScriptException(e);
                }                
                
                Object cast = null; 
                try {
                  // A no-argument instance from the factory acts as the caster when the value
                  // cannot be converted.
                  cast = fact.newObject(clazz.getName(), new Object [] { });                    
                } catch (MarshallingException me) {
                    throw new RScriptException(this, "Object '"+obj+
                      "' cannot be casted to variable of class "+clazz+".");               
                }
                
                if (cast instanceof Castable) {
                		obj = ((Castable)cast).cast(obj);
                } else {
                    throw new RScriptException(this, "Object '"+obj+
                      "' cannot be casted to variable of class "+clazz+".");                            
                }
            } catch (RScriptException ie) {
                // Every failure on the conversion path ends up reported as a failed assignment to
                // this class.
                throw new RScriptException(this, "Object '"+obj+
                    "' cannot be assigned to variable of class "+clazz+".");                
            }
        } finally {
            // Runs on success and failure, so a converted result keeps the default annotation of
            // the original value.
            if (oo instanceof Annotated) {
                if (!(obj instanceof Annotated)) {
                	obj = AnnotatedObjectFactory.annotate(obj, ((Annotated)oo).getAnnotation());                	
                }
            }            
        }
        return obj;
    } else { // if Proxy or assignable then check if it should be wrapped
        if (oo instanceof Annotated) {
        		Object annotatedObject = ((Annotated)oo).getAnnotatedObject();
            // Objects whose class is not internal to the factory map are wrapped so the script
            // sees them through this variable's type.
            if (!ObjectFactoryMap.getInstance().isInternal(annotatedObject.getClass())) {
                return new JavaClassWrapperImpl(clazz, oo);              	
            }        		
        } else if (!ObjectFactoryMap.getInstance().isInternal(oo.getClass())) {
						return new JavaClassWrapperImpl(clazz, oo);              			        	
        }
    }
    return oo;
  }

  private Object checkArrayClass(Object arr) 
  	throws RScriptException {
  	Object obj = arr;
    if (arr == null || arr == NullObjectImpl.NULL) {
      return arr;
    }
    if (!(arr instanceof ArrayObject)) {
      throw new RScriptException(this, "Object '"+obj+"' cannot be assigned.");
    }
    // The dimension must match exactly; a 2-dimensional array cannot go into a 1-dimensional
    // variable.
    if (((ArrayObject)arr).getDimension() != this.dim) {
      throw new RScriptException(this, "Object '"+obj+"' cannot be assigned.");
    }
    
    Class arrayClass =  ((ArrayObject)obj).getElementClass();
    // Element classes may be subtypes of the declared type, so String[] fits a variable of type
    // Object with dim 1.
    if (!clazz.equals(arrayClass) && !clazz.isAssignableFrom(arrayClass)) {
      throw new RScriptException(this, "Object '"+obj+"' cannot be assigned.");
    }  
    
    return obj;
  }

/* (non-Javadoc)
 * @see com.ixnovia.marshalling.Marshalled#marshall(org.w3c.dom.Document, com.ixnovia.marshalling.InstanceTable)
 */
public Element marshall(Document doc, InstanceTable iTab) 
		throws MarshallingException {
 	 if (!(this.obj instanceof Marshalled)) {
 	   throw new MarshallingException("Variable "+id+" does not hold a marshalled object.");
 	 }
 	 Element elm = ((Marshalled)this.obj).marshall(doc, iTab);
     // Registering the node lets later marshalling of the same object reuse this element; a null
     // table skips it.
     if (iTab != null) {
         iTab.putNode(this.obj, elm);
     }
 	 return elm; 	 
  }

  /* (non-Javadoc)
   * @see com.ixnovia.marshalling.Marshalled#render(java.io.Writer)
   */
  public void render(Writer writer) 
  		throws IOException  {
	 if (!(this.obj instanceof Marshalled)) {
	   throw new IllegalStateException("Variable "+id+" does not hold a marshalled object.");
	 }
	 ((Marshalled)this.obj).render(writer);  	
  }

  /* (non-Javadoc)
   * @see com.ixnovia.marshalling.Marshalled#getObjectFactoryClass()
   */
  public Class getObjectFactoryClass() {
	 if (!(this.obj instanceof Marshalled)) {
	   throw new IllegalStateException("Variable "+id+" does not hold a marshalled object.");
	 }
	 return ((Marshalled)this.obj).getObjectFactoryClass();
  }

  /* (non-Javadoc)
   * @see com.ixnovia.marshalling.Marshalled#setLiteMarshalling(boolean)
   */
  public void setLiteMarshalling(boolean bLite) 
  	throws MarshallingException {
  	 if (!(this.obj instanceof Marshalled)) {
  	   throw new MarshallingException("Variable "+id+" does not hold a marshalled object.");
  	 }
	 ((Marshalled)this.obj).setLiteMarshalling(bLite);  	
  	
  }

  /* (non-Javadoc)
   * @see com.ixnovia.marshalling.Marshalled#isLiteMarshallingSet()
   */
  public boolean isLiteMarshallingSet() {
	 if (!(this.obj instanceof Marshalled)) {
	   throw new IllegalStateException("Variable "+id+" does not hold a marshalled object.");
	 }
	 return ((Marshalled)this.obj).isLiteMarshallingSet();
  }
  
}
