/*
 * Models a script-level array as a fixed-length slot list plus a leaf element class and a nesting
 * dimension. Constructors never grow an existing instance: appending builds a new instance that
 * copies the old slots and runs each added element through checkClass, which accepts it or tries
 * to convert it through the element class's factory. query and getElementRef hand out MemberRef
 * references that read and write the live slots of the enclosing array. marshallContent writes the
 * class name, then the dimension, then the elements, and ArrayFactory.newObject reads a serialized
 * form back in that same order.
 */
package com.ixnovia.marshalling.objects.impl;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.ObjectFactory;
import com.ixnovia.marshalling.ObjectFactoryMap;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.Visitor;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.ArrayObjectFactory;
import com.ixnovia.marshalling.objects.Callable;
import com.ixnovia.marshalling.objects.Castable;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.Decrementable;
import com.ixnovia.marshalling.objects.Incrementable;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.NumberObject;
import com.ixnovia.marshalling.objects.ObjectRef;
import com.ixnovia.marshalling.objects.RScriptException;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.Visitable;
import com.ixnovia.marshalling.objects.editors.ArrayObjectEditor;
import com.ixnovia.marshalling.proxy.ProxyUtils;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.metadata.objecteditor.Modifier;
import com.ixnovia.metadata.objecteditor.ObjectEditor;
import com.ixnovia.metadata.objecteditor.ObjectEditorException;
import com.ixnovia.util.Log;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * <code>ArrayObjectImpl</code> implementation.
 *
 * @see ArrayObject
 */
public class ArrayObjectImpl
	extends AbstractMarshalledObject
	implements ArrayObject
	{
	/**
	 * Nesting depth: 1 means the slots hold leaf values, and higher values mean each slot holds an
	 * ArrayObject one level shallower, as MemberRef.assign enforces and toArray assumes.
	 */
	private final int dimension;
	/**
	 * Leaf element class used by checkClass and MemberRef.assign to admit values; for nested
	 * arrays it is still the leaf class, not an array type.
	 */
	private final Class clazz;

	/**
	 * Length is fixed once constructed; MemberRef replaces slot contents in place, but adding
	 * elements always goes through a new instance.
	 */
	private final Object[] elements;

	/**
	 * When set, accept visits this object instead of the array itself.
	 */
	private Object proxy;

	/**
	 * Uses the private copy constructor, so the clone has its own slot array and assigning through
	 * one array's MemberRef does not change the other, while the element objects themselves are
	 * shared.
	 */
	public Object clone()
		{
		return new ArrayObjectImpl(this);
		}					

	/**
	 * Leaves dimension at -1 and class and slots null; createFromDataObject returns this form for
	 * a DataObject with no data.
	 */
	public ArrayObjectImpl()
		{
		this.dimension = -1;
		this.clazz = null;
		elements = null;
		}

	/**
	 * Loads the element class by name, so an unknown name raises ClassNotFoundException. It builds
	 * an empty array, then delegates to the appending constructor so every element is checked.
	 * Example: "java.lang.String", 1, {a, b} gives an empty String array, then a two-slot array
	 * [a, b].
	 */
	public ArrayObjectImpl(StringObject elementClass, IntegerObject dim, Object elements[])
		throws MarshallingException, ClassNotFoundException, RScriptException
		{
		this(new ArrayObjectImpl(Class.forName(elementClass.getString()), dim.getInteger().intValue()), elements);
		}

	/**
	 * Shallow copy: new slot array, same element objects.
	 */
	private ArrayObjectImpl(ArrayObject ao)
		{
		this.clazz = ao.getElementClass();
		this.dimension = ao.getDimension();
		this.elements = new Object[ao.getElements().length];
		System.arraycopy(ao.getElements(), 0, elements, 0, ao.getElements().length);
		}

	/**
	 * Empty array with no checks on the class or dimension given.
	 */
	public ArrayObjectImpl(Class clazz, int dimension)
		{
		this.clazz = clazz;
		this.dimension = dimension;
		elements = new Object[0];
		}

	/**
	 * The field must be assigned before checkClass runs, because checkClass compares against
	 * this.clazz. A nested ArrayObject is judged by its leaf element class rather than by its own
	 * Java class.
	 */
	public ArrayObjectImpl(Class clazz, int dimension, Object element)
		throws RScriptException
		{
		if (element instanceof ObjectRef)
			element = ((ObjectRef)element).getObject();

		this.clazz = clazz;
		Class elClass;
		if (element instanceof ArrayObject)
			elClass = ((ArrayObject)element).getElementClass();
		else
			elClass = element.getClass();

		element = checkClass(elClass, element);

		this.dimension = dimension;
		elements = new Object[1];
		elements[0] = element;
		}

	/**
	 * Accepts ao only if its element class equals or is a subclass of the new class; the slots are
	 * copied without rechecking each element.
	 */
	public ArrayObjectImpl(Class clazz, ArrayObject ao)
		throws RScriptException
		{
		this.clazz = clazz;

		Class aoClass = ao.getElementClass();
		if (!this.clazz.equals(aoClass) && !this.clazz.isAssignableFrom(aoClass))
			throw new RScriptException(this, "Elements in array is not derived from class '"+this.clazz+"'.");

		this.dimension = ao.getDimension();

		elements = new Object[ao.getElements().length];
		System.arraycopy(ao.getElements(), 0, elements, 0, ao.getElements().length);
		}

	/**
	 * Result is ao's slots followed by the one checked element, with ao's class and dimension; ao
	 * itself is left unchanged.
	 */
	public ArrayObjectImpl(ArrayObject ao, Object element)
		throws RScriptException
		{
		if (element instanceof ObjectRef)
			element = ((ObjectRef)element).getObject();

		clazz = ao.getElementClass();
                Class elClass;
		if (element instanceof ArrayObject)
			elClass = ((ArrayObject)element).getElementClass();
		else
			elClass = element.getClass();

                element = checkClass(elClass, element);

		dimension = ao.getDimension();

		elements = new Object[ao.getElements().length+1];
		System.arraycopy(ao.getElements(), 0, elements, 0, ao.getElements().length);
		elements[ao.getElements().length] = element;
		}

	/**
	 * All added elements are unwrapped and checked into fixedAdded before the result array is
	 * built, so a failing element throws before any slots are copied. Example: ao [x] plus {y, z}
	 * gives [x, y, z].
	 */
	public ArrayObjectImpl(ArrayObject ao, Object addedElements[])
		throws RScriptException
		{
		clazz = ao.getElementClass();
		dimension = ao.getDimension();

		Object fixedAdded[] = new Object[addedElements.length];

		for (int i = 0; i < addedElements.length; i++)
			{
			Object element = addedElements[i];
			if (element instanceof ObjectRef)
				element = ((ObjectRef)element).getObject();

                        Class elClass;
			if (element instanceof ArrayObject)
				elClass = ((ArrayObject)element).getElementClass();
			else
				elClass = element.getClass();

			element = checkClass(elClass, element);

			fixedAdded[i] = element;
			}

		this.elements = new Object[ao.getElements().length + fixedAdded.length];
		System.arraycopy(ao.getElements(), 0, this.elements, 0, ao.getElements().length);
		System.arraycopy(fixedAdded, 0, this.elements, ao.getElements().length, fixedAdded.length);
		}

	/**
	 * The parameter clazz is the candidate's class and shadows the field; this.clazz is the
	 * array's element class. It returns either the element unchanged or a converted, re-annotated
	 * object.
	 */
	private Object checkClass(Class clazz, Object element)
		throws RScriptException
		{
		// A Java wrapper is validated by its wrapped instance, but the wrapper itself is what gets
		// stored; any converted value from the inner check is dropped.
		if (element instanceof JavaClassWrapperImpl)
			{
			checkClass(clazz, ((JavaClassWrapperImpl)element).getJavaInstance());
			return element;
			}

		Object checked = element;
		if (checked instanceof Annotated)
			checked = ((Annotated)checked).getAnnotatedObject();
		// Three ways to pass without conversion: the candidate class equals the element class, the
		// element class is assignable from the unannotated object's class, or ProxyUtils accepts
		// it.
		if (!this.clazz.equals(clazz) && !this.clazz.isAssignableFrom(checked.getClass()) && !ProxyUtils.isAssignableFrom(this.clazz, checked))
			{
			// element could be castable to array type. try to cast it
                        ObjectFactory fact = null;
			try
				{
                                // If getting the factory fails, fact stays null and the catch
                                // block rethrows at once; if only the one-argument newObject
                                // fails, the Castable fallback below is tried.
                                fact = ObjectFactoryMap.getInstance().newFactory(this.clazz.getName());
				checked = fact.newObject(this.clazz.getName(), new Object[]{checked});
				}
			catch (MarshallingException ex1)
				{
                                if (fact == null)
                                    throw new RScriptException(ex1);

                                // Fallback: make a default instance with no arguments and, if it
                                // is Castable, let its cast convert the candidate.
                                Object cast = null;
                                try
                                    {
                                    cast = fact.newObject(this.clazz.getName(), new Object[0]);
                                    }
                                catch (MarshallingException ex)
                                    {
                                    throw new RScriptException(this, "Object '"+checked+"' cannot be added to array of class '"+this.clazz+"'.");
                                    }
                                
                                if (cast instanceof Castable)
                                    checked = ((Castable)cast).cast(checked);
                                else
                                    throw new RScriptException(this, "Object '"+checked+"' cannot be added to array of class '"+this.clazz+"'.");
				}
                        finally
                            {
                            // Runs on every path; when the original carried an annotation and
                            // conversion produced a plain object, the annotation is reattached so
                            // it is not lost from the stored value.
                            if (element instanceof Annotated && !(checked instanceof Annotated))
                                {
                                Annotated ann = ((Annotated)element);
                                checked = AnnotatedObjectFactory.annotate(checked, ann.getAnnotation());
                                }
                            }
			return checked;
			}

		// Accepted elements are stored as given, annotation wrapper included.
		return element;
		}

	public Class getElementClass()
		{
		return clazz;
		}

	public int getDimension()
		{
		return dimension;
		}

	/**
	 * Transforms this array object to Java class array.
	 * @param convertTo Java array element class.
         * @return array as java array object - one dimension array of convertTo, or multiple dimensions array of array... If it is not possible
         * to create array of convertTo class, <code>ClassCastException</code> is thrown.
	 */
	public Object toArray(Class convertTo)
		throws java.lang.ClassCastException
		{
		Object array = null;
                // An empty array still keeps its depth: with dimension 2 and String, new int[]{0,
                // 0} yields an empty String[][].
                if (elements.length == 0)
                    {
                    return java.lang.reflect.Array.newInstance(convertTo, new int[dimension]); // returns empty array of dimension dim.
                    }
		// Each leaf must be an instance of convertTo or Castable; a Castable writes itself into
		// the slot through insertToArray, and any other element fails with ClassCastException.
		if (dimension == 1)
                    {
		    array = java.lang.reflect.Array.newInstance(convertTo, elements.length);

                    for (int i = 0; i < elements.length; i++)
                            {
                            Object element = elements[i];
                            if (!convertTo.isInstance(element) && !(element instanceof Castable))
                                throw new ClassCastException("Bas cast");

                            if (element instanceof Castable)
                                    ((Castable)element).insertToArray(array, i, convertTo);
                            else
                                    java.lang.reflect.Array.set(array, i, element);
                            }
                    }
		else
                    {
		    // Each slot must be an ArrayObject and is converted recursively; the outer component
		    // type comes from the first row's runtime class. Example: dimension 2, String, three
		    // rows gives String[] for row 0, then a String[][] of length 3.
		    for (int i = 0; i < elements.length; i++)
		    	{
			ArrayObject sao = (ArrayObject)elements[i];
			
			Object subarray = sao.toArray(convertTo);

			if (i == 0)
                            array = java.lang.reflect.Array.newInstance(subarray.getClass(), elements.length);

			java.lang.reflect.Array.set(array, i, subarray);
		    	}
                    }
        		
                return array;
		}

	public Object[] getElements()
		{
		return elements;
		}

	public Object query(Object arg)
		throws RScriptException
		{
		// Unwraps a reference so the checks below see the target object.
		if (arg instanceof ObjectRef)
			arg = ((ObjectRef)arg).getObject();

		// Callable query filters the elements into a sub-array.
		if (arg instanceof Callable)
			return createSubArray((Callable)arg);

		if (!(arg instanceof NumberObject))
			throw new RScriptException(this, "Array query "+arg+" is not a number");

		// The number is truncated by intValue, so 2.7 selects slot 2; an index at or past the
		// length is rejected below.
		int i = ((NumberObject)arg).getNumber().intValue();

		if (i >= elements.length)
			throw new RScriptException(this, "Array query "+i+" out of bounds.");

		// arg is array element index (numeric), return the reference.
		return new MemberRef(i);
		}

	/**
	 * Create sub-array.
	 * @param filter Description of allowed array members.
	 * @return New array of the same dimension as this one filtered by <code>filter</code>.
	 * @throws RScriptException If some error occurs.
	 */
	private ArrayObject createSubArray(Callable filter)
		throws RScriptException
		{
		// The filter is called as (this array, element, index as IntegerObject), and only a result
		// equal to MarshallingUtils.getTrue() keeps the element. Order is preserved: for [a, b, c]
		// with true at indices 0 and 2 the result is [a, c].
		List elemsList = new ArrayList();

		for (int i = 0; i < elements.length; i++)
		{
		Object args[] = new Object[3];
		args[0] = this;
		args[1] = elements[i];
		args[2] = MarshallingUtils.newIntegerObject(i);

		Object res = filter.call(args);
		if (res.equals(MarshallingUtils.getTrue()))
			elemsList.add(elements[i]);

		}

		Object[] elems = elemsList.toArray(new Object[elemsList.size()]);

		// Starting from an empty array of the same class and dimension and appending means kept
		// elements pass through checkClass again.
		ArrayObject subArray = new ArrayObjectImpl(clazz, dimension);

		subArray = new ArrayObjectImpl(subArray, elems);

		return subArray;
		}

	/**
	 * Same bound check as query, but takes a plain int index.
	 */
	public ObjectRef getElementRef(int i)
		throws RScriptException
		{
		if (i >= elements.length)
			throw new RScriptException(this, "Array index "+i+" out of bounds.");
		return new MemberRef(i);
		}

	/**
	 * Returns the element itself, not a reference; a null slot array is reported as out of bounds.
	 */
	public Object getElement(int index) throws RScriptException {
            if (elements == null || index >= elements.length)
                throw new RScriptException("Index "+index+" out of bounds.");
            return elements[index];
        }

	public String toString()
		{
		// Concatenates element strings with no separator, so elements printing as "a" and "b" give
		// "ab".
		String res = "";

		for (int i = 0; i < elements.length; i++)
			{
			Object el = elements[i];
			res += el.toString();
			}

		return res;
		}

	/**
	 * Compares dimension, length and each slot through equals; the element class is not compared,
	 * so arrays of different classes holding equal elements are equal.
	 */
	public boolean equals(Object obj)
		{
		if (!(obj instanceof ArrayObject))
			return false;

		ArrayObject aobj = (ArrayObject)obj;
		if (aobj.getDimension() != this.dimension)
			return false;
		if (aobj.getElements().length != elements.length)
			return false;

		for (int i = 0; i < elements.length; i++)
			{
			Object e1 = elements[i];
			Object e2 = aobj.getElements()[i];

			if (!e1.equals(e2))
				return false;
			}

		return true;
		}

	/**
	 * Retrieves member.
	 * @param name Member name.
	 * @return Member.
	 */
	public Object get(String name)
                throws NameRegisterException
		{
		// Try call method.
		Object call = super.get(name);
		// Members resolved by the superclass take priority, so "length" is reached only when
		// super.get returns null; it reports the slot count as a new IntegerObject.
		if (call != null)
			return call;
                if ("length".equals(name)) {
                  return new IntegerObjectImpl(elements.length);
                }
		throw new NameRegisterException("Unknown member '"+name+"' of array object '"+this+"'.");
		}

	public Object getProxyObject()
		{
		return proxy;
		}

	/**
	 * The array is its own real object; only the proxy field varies.
	 */
	public Object getRealObject()
		{
		return this;
		}

	public void setProxyObject(Object proxy)
		{
		this.proxy = proxy;
		}

	/**
	 * Array reference class.
	 */
	class MemberRef
		implements ObjectRef
		{
		/**
		 * Fixed at creation; every operation reads elements[index] of the enclosing array at call
		 * time, so it sees later replacements.
		 */
		private int index;		

		public MemberRef(int index)
			{
			this.index = index;
			}

		public Object getObject()
			{
			return elements[index];
			}

		public Object call(Object args[])
			throws RScriptException
			{
			// Forwards the call only when the current slot holds a Callable.
			Object elm = elements[index];
			if (!(elm instanceof Callable))
				throw new RScriptException(this, "This reference does not point to a callable instance.");
			return ((Callable)elm).call(args);
			}

		public void assign(Object object)
			throws RScriptException
			{
			// A Castable slot decides the new value through its cast, with no class check;
			// otherwise 1-D arrays require a value of the element class, and deeper arrays require
			// an ArrayObject exactly one level shallower, so a 2-D array takes 1-D rows.
			if (object instanceof ObjectRef)
				object = ((ObjectRef)object).getObject();
                        if (elements[index] instanceof Castable)
                                elements[index] = ((Castable)elements[index]).cast(object);
                        else
                            {
                            if (dimension == 1)
                                    {
                                    if (!clazz.equals(object.getClass()) && !clazz.isAssignableFrom(object.getClass()) && !ProxyUtils.isAssignableFrom(clazz, object))
                                            throw new RScriptException(this, "Object '"+object+"' is not derived from class '"+clazz+"'.");
                                    }
                            else
                                    {
                                    if (!(object instanceof ArrayObject))
                                            throw new RScriptException(this, "Only arrays may be assigned to ("+object+").");
                                    if (((ArrayObject)object).getDimension() != dimension-1)
                                            throw new RScriptException(this, "Cannot assign this array. Dimension conflict "+object+".");
                                    }
                            elements[index] = object;
                            }
			}

		public Object increment()
			throws RScriptException
			{
			// Replaces the slot with the incremented result and returns this reference, so
			// getObject then yields the new value.
			if (!(elements[index] instanceof Incrementable))
				throw new RScriptException(this, "Referenced array element '"+elements[index].toString()+"' is not incrementable.");
			elements[index] = ((Incrementable)elements[index]).increment();
			return this;
			}

		public Object decrement()
			throws RScriptException
			{
			// Same pattern as increment, using Decrementable.
			if (!(elements[index] instanceof Decrementable))
				throw new RScriptException(this, "Referenced array element '"+elements[index].toString()+"' is not decrementable.");
			elements[index] = ((Decrementable)elements[index]).decrement();
			return this;
			}

		public Object get(String name)
			throws com.ixnovia.marshalling.objects.NameRegisterException
			{
			// An element whose underlying class is not internal to ObjectFactoryMap is looked up
			// through a JavaClassWrapperImpl; an annotated element is judged by its annotated
			// object but the whole annotated element is wrapped. Internal elements must be
			// NameRegisters.
			Object elm = elements[index];
                        if (elm instanceof Annotated)
                            {
                            Object annotatedObject = ((Annotated)elm).getAnnotatedObject();
                            if (!ObjectFactoryMap.getInstance().isInternal(annotatedObject.getClass()))
                                    return new JavaClassWrapperImpl(clazz, elm).get(name);
                            }
                        else if (!ObjectFactoryMap.getInstance().isInternal(elm.getClass()))
                            {
                            // element is a java type, access it through a java class wrapper
                            return new JavaClassWrapperImpl(clazz, elm).get(name);
                            }
                        
			if (!(elm instanceof NameRegister))
				throw new NameRegisterException("The referenced array element '"+elements[index]+"' is not a NameRegister instance.");
			return ((NameRegister)elements[index]).get(name);
			}

		public void update(String name, Object value)
			throws com.ixnovia.marshalling.objects.NameRegisterException
			{
			// Unlike get, a non-register element raises the unchecked IllegalStateException here
			// and in has.
			Object elm = elements[index];
			if (elm instanceof NameRegister)
				((NameRegister)elm).update(name, value);
			else
				throw new IllegalStateException("Element is not a name register");
			}

		public boolean has(String name)
			{
			Object elm = elements[index];
			if (elm instanceof NameRegister)
				return ((NameRegister)elm).has(name);
			else
				throw new IllegalStateException("Element is not a name register");
			}

		public String toString()
			{
			return elements[index].toString();
			}
		}

	protected void marshallContent(Element parent, InstanceTable table)
		throws com.ixnovia.marshalling.MarshallingException
		{
		// Header order (class name, then dimension) must match what ArrayFactory.newObject reads
		// from positions 0 and 1.
		parent.appendChild(new StringObjectImpl(clazz.getName()).marshall(parent.getOwnerDocument(), table));
		parent.appendChild(new IntegerObjectImpl(dimension).marshall(parent.getOwnerDocument(), table));

		for (int i = 0; i < elements.length; i++)
			{
			Object object = elements[i];
			// Every element must be Marshalled, or marshalling stops with an exception partway
			// through the children.
			if (!(object instanceof Marshalled))
				throw new MarshallingException("Object "+object+" is not Marshalled instance.");
			parent.appendChild(((Marshalled)object).marshall(parent.getOwnerDocument(), table));
			}
		}

	public Object accept(Visitor visitor, Object data)
		{
		// A set proxy must be an ArrayObject, since it is cast before visiting.
		Object proxy = getProxyObject();
		if (proxy == null)
			return visitor.visit(this, data);
		else
			return visitor.visit((ArrayObject)proxy, data);
		}

	public Object acceptChildren(Visitor visitor, Object data)
		{
		// Threads data through the Visitable children in slot order, skipping others, and returns
		// the last visitor result.
		for (int i = 0; i < elements.length; i++)
			{
			Object child = elements[i];
			if (child instanceof Visitable)
				data = ((Visitable)child).accept(visitor, data);
			}
		return data;
		}

	/**
	 * Instance and static accessors name the same nested factory.
	 */
	public Class getObjectFactoryClass()
		{
		return ArrayFactory.class;
		}

	public static Class getFactoryClass()
		{
		return ArrayFactory.class;
		}

	/**
	 * Array object factory.
	 */
	public static final class ArrayFactory
		extends AbstractObjectFactory
		implements ArrayObjectFactory
		{
		/**
		 * Accepts three forms: a single InputStream, a DataObject followed by at least one more
		 * entry, or a StringObject class name, an IntegerObject dimension and then the elements.
		 */
		public Object newObject(String className, Object serializedForm[])
			throws MarshallingException
			{
                        // A stream must unmarshall to a DataObject or an ArrayObject; an
                        // ArrayObject is returned as a shallow copy.
                        if (serializedForm.length == 1 && serializedForm[0] instanceof InputStream) {
                          Object unmarshalled = UnmarshallFactory.newInstance().unmarshall((InputStream)serializedForm[0]);
                          if (unmarshalled instanceof DataObject)
                            return createFromDataObject((DataObject)unmarshalled);
                          if (unmarshalled instanceof ArrayObject)
                            return new ArrayObjectImpl((ArrayObject)unmarshalled);
                          throw new MarshallingException("Bad serialized form for "+getClass().getName());
                        }

                        // A lone DataObject is rejected here, since the DataObject branch is
                        // reached only with two or more entries.
                        if (serializedForm.length < 2)
				throw new MarshallingException("Bad serialized form for "+getClass().getName());

			if (serializedForm[0] instanceof DataObject)
				return createFromDataObject((DataObject)serializedForm[0]);

			if (!(serializedForm[0] instanceof StringObject))
				throw new MarshallingException("Bad serialized form for "+getClass().getName());
			if (!(serializedForm[1] instanceof IntegerObject))
				throw new MarshallingException("Bad serialized form for "+getClass().getName());

			StringObject elementsClass = (StringObject)serializedForm[0];
			IntegerObject dim = (IntegerObject)serializedForm[1];
			// Everything after the two header entries becomes elements, so five entries give three
			// elements.
			Object elements[] = new Object[serializedForm.length - 2];
			System.arraycopy(serializedForm, 2, elements, 0, serializedForm.length - 2);
			// Class loading and element check failures are wrapped as MarshallingException, while
			// MarshallingException passes through unchanged.
			try
				{
				return new ArrayObjectImpl(elementsClass, dim, elements);
				}
			catch(MarshallingException ex)
				{
				throw ex;
				}
			catch(Exception ex)
				{
				throw new MarshallingException(ex);
				}
			}

		private ArrayObject createFromDataObject(DataObject dobj)
			throws MarshallingException
			{
			// Only the first datum is used: an ArrayObject is copied, and any other value becomes
			// a 1-D array whose element class is that value's runtime class; later data is
			// ignored.
			if (dobj.getData().length == 0)
				{
				return new ArrayObjectImpl();
				}
			else
				{
				if (dobj.getData()[0] instanceof ArrayObject)
					{
					return new ArrayObjectImpl((ArrayObject)dobj.getData()[0]);
					}
				else
					{
					try
						{
						return new ArrayObjectImpl(
							MarshallingUtils.newStringObject(dobj.getData()[0].getClass().getName()),
							MarshallingUtils.newIntegerObject(1),
							new Object[]
								{
								dobj.getData()[0]
								});
						}
					catch(MarshallingException ex)
						{
						throw ex;
						}
					catch(Exception ex)
						{
						throw new MarshallingException(ex);
						}
					}
				}
			}

		public String getDefaultClass()
			{
			return ArrayObjectImpl.class.getName();
			}

		public ArrayObject newArrayObject(Class elementClass, int dim)
			{
			try
				{
				// The class goes through its name and Class.forName, so it must be loadable by
				// name; any failure is logged and rethrown as IllegalArgumentException.
				return new ArrayObjectImpl(new StringObjectImpl(elementClass.getName()), new IntegerObjectImpl(dim), new Object[] {});
				}
			catch(Exception ex)
				{
				com.ixnovia.util.Log.err(ex);
				throw new IllegalArgumentException(ex.getMessage());
				}
			}

		public ArrayObject newArrayObject(Class elementClass, int dim, Object arguments)
			throws MarshallingException
			{
			try
				{
				// The single element goes through checkClass; RScriptException becomes
				// MarshallingException, while ClassNotFoundException is logged and becomes
				// IllegalArgumentException.
				return new ArrayObjectImpl(new StringObjectImpl(elementClass.getName()), new IntegerObjectImpl(dim), new Object[] {arguments});
				}
			catch(MarshallingException ex)
				{
				throw ex;
				}
			catch(ClassNotFoundException ex)
				{
				com.ixnovia.util.Log.err(ex);
				throw new IllegalArgumentException(ex.getMessage());
				}
			catch(RScriptException ex)
				{
				throw new MarshallingException(ex);
				}
			}

		public ArrayObject newArrayObject(Class elementClass, int dim, Object arguments[])
			throws MarshallingException
			{
			try
				{
				// Same mapping of exceptions as the single-argument form, applied to every
				// element.
				return new ArrayObjectImpl(new StringObjectImpl(elementClass.getName()), new IntegerObjectImpl(dim), arguments);
				}
			catch(MarshallingException ex)
				{
				throw ex;
				}
			catch(ClassNotFoundException ex)
				{
				com.ixnovia.util.Log.err(ex);
				throw new IllegalArgumentException(ex.getMessage());
				}
			catch(RScriptException ex)
				{
				throw new MarshallingException(ex);
				}
			}

		public ArrayObject newArrayObject(Object oneDimensionalArgs)
			{
			try
				{
				// The element class is the argument's own class, so passing a String gives a 1-D
				// array holding just that string.
				return new ArrayObjectImpl(oneDimensionalArgs.getClass(), 1, oneDimensionalArgs);
				}
			catch(RScriptException ex)
				{
				com.ixnovia.util.Log.err(ex);
				throw new IllegalArgumentException(ex.getMessage());
				}
			}

		public ArrayObject newArrayObject(ArrayObject ao, Object arguments)
			throws MarshallingException
			{
			try
				{
				// Appends without changing ao, wrapping check failures as MarshallingException.
				return new ArrayObjectImpl(ao, arguments);
				}
			catch(RScriptException ex)
				{
				throw new MarshallingException(ex);
				}
			}

		public ArrayObject newArrayObject(ArrayObject ao, Object arguments[])
			throws MarshallingException
			{
			try
				{
				return new ArrayObjectImpl(ao, arguments);
				}
			catch(RScriptException ex)
				{
				throw new MarshallingException(ex);
				}
			}

		public ArrayObject newArrayObject(InputStream is)
			throws MarshallingException
			{
			// Anything other than an ArrayObject from the stream is rejected.
			Object um = newObject(is);

			if (um instanceof ArrayObject)
				return (ArrayObject)um;
			else
				throw new MarshallingException("Input stream contains no "+ArrayObject.class.getName()+" instance.");
			}

		public Object newObject()
			throws MarshallingException
			{
			// Default instance: an empty 1-D array of StringObject elements.
			return new ArrayObjectImpl(StringObject.class, 1);
			}

		public ObjectEditor newDefaultEditor(String className, Object object, Modifier modifier)
			throws ObjectEditorException
			{
			// The editor is chosen without regard to className.
			return new ArrayObjectEditor(object, modifier);
			}
		}
	}
