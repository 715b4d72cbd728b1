package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.ArrayObject;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.ByteObject;
import com.ixnovia.marshalling.objects.CharObject;
import com.ixnovia.marshalling.objects.DoubleObject;
import com.ixnovia.marshalling.objects.FloatObject;
import com.ixnovia.marshalling.objects.IntegerObject;
import com.ixnovia.marshalling.objects.LongObject;
import com.ixnovia.marshalling.objects.NullObject;
import com.ixnovia.marshalling.objects.ShortObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.util.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class JavaAdapter {

	/**
	 * Method lookup is not supported; always throws a NoSuchMethodException
	 * naming the requested method and class.
	 * 
	 * @param clazz
	 * @param methodName
	 * @param passedArgs
	 * @return
	 */
	public static Method getMethod(Class clazz, String methodName, Object[] passedArgs) throws NoSuchMethodException {
		// The argument array is concatenated by reference, so the message shows the array's
		// identity rather than its contents.
		throw new NoSuchMethodException("No such method " + methodName + "(" +  passedArgs + ") found in class " + clazz + ".");
	}
	
	/**
	 * utility method which takes an argument object and a parameter class and determines if the
	 * object can be assigned to that parameter.
	 * e.g. marshalled(Integer)-32 -> primitive "int" : true
	 * 
	 * if so, it returns the marshalled object, otherwise null.
	 * 
	 * @param passedArg
	 * @param argClass
	 * @return
	 */	
	private static Object checkAssignable(Object passedArg, Class argClass) {
 		if (argClass.isArray()) {
			if (!(passedArg instanceof ArrayObject)) {
				return null;
			}
			// Array parameters accept only ArrayObject, which is converted using the innermost
			// element class, e.g. int for int[][].
			return ((ArrayObject) passedArg).toArray(getElementClassOfArray(argClass));
		} else {
			// Primitive parameter types are swapped for their wrapper class so that a boxed value,
			// e.g. Integer for int, passes the assignability checks below.
			Class wrapper = getPrimitiveWrapperClass(argClass); // automatically wrap primitives.
			if (wrapper != null) {
				argClass = wrapper;
			}
			if(isAssignableClass(passedArg.getClass(), argClass)) {
				// Because isAssignableClass accepts any NullObject, it is filtered here: it
				// reaches a parameter only when that parameter type itself accepts NullObject.
				if (passedArg instanceof NullObject && !(NullObject.class.isAssignableFrom(argClass)) ) {
					return null; // null objects cannot be assigned to java objects
				} else {
					return passedArg;
				}
			} else {
				// A marshalled value that is not directly assignable gets a second chance after
				// conversion to its plain Java form, e.g. an IntegerObject for an int parameter.
				Object obj = convertMarshalledToPureJava(passedArg);
				if (obj == null) return null;
				if (isAssignableClass(obj.getClass(), argClass)) {
					return obj;
				} else {
					return null;
				}
			}
		}
	}
		
	/**
	 * Gets both the object class and all of its interfaces and checks if 
	 * the target class is equal to one of them or a superclass, or an interface of one of them.
	 * 
	 * Returns true if the passed class can be assigned to the argument class
	 * @param passedClass
	 * @param argClass
	 * @return
	 */
	public static boolean isAssignableClass(Class passedClass, Class argClass) {
		// Any NullObject is treated as assignable to every target class; callers must decide
		// whether a null is really acceptable.
		if (NullObject.class.isAssignableFrom(passedClass)) {
			return true; //assume all null objects can be assigned to RScript objects
		} else if (argClass.equals(passedClass) || 
				 argClass.isAssignableFrom(passedClass)) {
			return true;
		} else {
			// Only directly declared interfaces are inspected; isAssignableFrom above already
			// covers superclasses and inherited interfaces.
			Class[] intfs = passedClass.getInterfaces();
			for (int i = 0; i < intfs.length; i++) {
				if (argClass.equals(intfs[i]) || argClass.isAssignableFrom(intfs[i])) {
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Checks if a marshalled object is convertable to pure java and returns
	 * the java class it converts to, or null if it is not convertable.
	 * 
	 * @param obj
	 * @return
	 */
	 
	public static Class convertableToPureJava(Object obj) {
		if (obj instanceof StringObject) {
			return String.class;
		} else if (obj instanceof CharObject) {
			return char.class;
		} else if (obj instanceof ByteObject) {
			return byte.class;
		} else if (obj instanceof ShortObject) {
			return short.class;
		} else if (obj instanceof IntegerObject) {
			return int.class;
		} else if (obj instanceof LongObject) {
			return long.class;
		} else if (obj instanceof FloatObject) {
			return float.class;
		} else if (obj instanceof DoubleObject) {
			return double.class;
		} else if (obj instanceof BooleanObject) {
			return boolean.class;
		} else {
			return null;
		}
	}
	
	/**
	 * creates a marshalled RScript object of a java object.
	 * 
	 * if the obj is Java, it converts it to a marshalled. 
	 * if the obj is an array, it recurses on the elements; elements that are
	 * already marshalled are passed straight through.
	 * else it returns null.
	 * 
	 * @param obj
	 * @return
	 * @throws MarshallingException
	 */
	public static Object convertPureJavaToMarshalled(Object obj) throws MarshallingException {
		if (obj == null) {
			return MarshallingUtils.getNullObject();
		} else if (obj instanceof String) {
			return MarshallingUtils.newStringObject((String) obj);
		} else if (obj instanceof Character) {
			return MarshallingUtils.newCharObject((Character) obj);
		} else if (obj instanceof Byte) {
			return MarshallingUtils.newByteObject((Byte) obj);
		} else if (obj instanceof Short) {
			return MarshallingUtils.newShortObject((Short) obj);
		} else if (obj instanceof Integer) {
			return MarshallingUtils.newIntegerObject((Integer) obj);
		} else if (obj instanceof Long) {
			return MarshallingUtils.newLongObject((Long) obj);
		} else if (obj instanceof Float) {
            return MarshallingUtils.newFloatObject((Float) obj);
		} else if (obj instanceof Double) { 
			return MarshallingUtils.newDoubleObject((Double) obj);
		} else if (obj instanceof Boolean) {
			// Booleans are obtained through a getter rather than a constructor, unlike the other
			// primitive types.
			return MarshallingUtils.getBooleanObject((Boolean) obj);				
		} else if (obj.getClass().isArray()) {
			// convert each of the array elements to their marshalled form.
			int dim = getArrayDimension(obj.getClass());
			Class cls = null;
			int length = Array.getLength(obj);
			Object[] elems = new Object[length];
			for (int i = 0; i < length; i++) {
				Object o = getObjectFromArray(obj, i);
				if (!(o instanceof Marshalled)) {
					o = convertPureJavaToMarshalled(o);
				}
				// Any element that cannot be marshalled makes the whole array unmarshallable, so
				// the method returns null rather than a partial array.
				if (o == null) return null;
				if (i == 0) {
					// A nested array contributes its own element class, so for int[][] the element
					// class comes from the inner array object rather than being the array class
					// itself.
					if (o instanceof ArrayObject) {
						cls = ((ArrayObject)o).getElementClass();
					} else {
						cls = o.getClass();
					}
				}
				elems[i] = o;
			}
			// Element class is taken from the first converted element only; for a zero-length
			// array it stays null and is passed on as null, and later elements are not checked
			// against it.
			return MarshallingUtils.newArrayObject(cls, dim, elems);
		} else {
			// Objects that are neither pure Java values nor arrays produce null instead of an
			// exception.
			return null;
		}
	}
	
	/**
	 * Utility method to return an object from an array.  But if an element is a primitive
	 * wrap it in the appropriate java wrapper.
	 * 
	 * @param array
	 * @param index
	 * @return
	 */
	public static Object getObjectFromArray(Object array, int index) {
		Class ecls = getElementClassOfArray(array.getClass());
		int dim = getArrayDimension(array.getClass());
		PrimitiveWrapper wrapper = (PrimitiveWrapper)primitive2wrapper.get(ecls);
		// Only one-dimensional primitive arrays need a typed read; for int[][] the element at an
		// index is an int[] object, which Array.get returns as is.
		if (wrapper != null && dim <= 1) {
			return wrapper.pullFromArray(array, index);
		} else {
			return Array.get(array, index);
		}
	}
		
	/**
	 * takes a marshalled object and converts it to a java obj.
	 * returns null for null objects and objects that cannot be converted.
	 * 
	 * @param obj
	 * @return
	 */
	public static Object convertMarshalledToPureJava(Object obj) {
		if (obj instanceof NullObject) {
			return null; // null objects become java nulls.
		} else if (obj instanceof StringObject) {
			return ((StringObject) obj).getString();
		} else if (obj instanceof CharObject) {
			return ((CharObject) obj).getCharacter();
		} else if (obj instanceof ByteObject) {
			return ((ByteObject) obj).getByte();
		} else if (obj instanceof ShortObject) {
			return ((ShortObject) obj).getShort();
		} else if (obj instanceof IntegerObject) {
			return ((IntegerObject) obj).getInteger();
		} else if (obj instanceof LongObject) {
			return ((LongObject) obj).getLong();
		} else if (obj instanceof FloatObject) {
			return ((FloatObject) obj).getFloat();
		} else if (obj instanceof DoubleObject) {
			return ((DoubleObject) obj).getDouble();
		} else if (obj instanceof BooleanObject) {
			return ((BooleanObject) obj).getBoolean();
		} else {
			return null;
		}
	}
		
	/**
	 * tests if the passed in class is a primitive, a primitive wrapper class or String.
	 * 
	 * @param clazz
	 * @return
	 */
	public static boolean isPureJava(Class clazz) {
		return pureJavaClasses.contains(clazz);
	}	
	
	/**
	 * tests if the passed in object is one of the registered primitive wrappers.
	 * 
	 * @param clazz
	 * @return
	 */
	public static boolean isPrimitiveWrapper(Class clazz) {
		for (Object w : primitive2wrapper.values()) {
			if (((PrimitiveWrapper) w).getWrapperClass().equals(clazz)) {
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * if the passed in classes is a primitive class (e.g. char), then
	 * return the corresponding java wrapper class (e.g. Character). if not
	 * return null;
	 * 
	 * @param clazz
	 * @return
	 */
	public static Class getPrimitiveWrapperClass(Class clazz) {
		Object obj = primitive2wrapper.get(clazz);
		if (obj == null) {
			return null;
		} else {
			PrimitiveWrapper wrapper = (PrimitiveWrapper)obj;
			return wrapper.getWrapperClass();
		}
	}
	
	
	/**
	 * given an array class, return the dimension of array.
	 * e.g 1 for int[] array, 2 for int[][] object, -1 if the class is no array.
	 * 
	 * @param cls
	 * @return
	 */
	public static int getArrayDimension(Class cls) {
		String s = cls.getName();
		// JVM array class names start with one '[' per dimension, so the index of the last '['
		// plus one is the depth, e.g. "[[I" has its last '[' at index 1, giving 2.
		if (s.charAt(0) == '[') {
			int lastIdx = s.lastIndexOf('[');
			return lastIdx + 1;
		} else {
			return -1;
		}
	}
	
	/**
	 * given the array, return the class of the element. e.g "int" for int[] array.
	 * 
	 * @param cls
	 * @return
	 */
	public static Class getElementClassOfArray(Class cls) {
		String s = cls.getName();
		if (s.charAt(0) == '[') {
			try {
				// After the brackets the name is either a one-letter primitive code, e.g. "I" from
				// "[[I", or "L<class name>;", e.g. "Ljava.lang.String;".
				s = s.substring(s.lastIndexOf('[') + 1);
				if (s.length() == 1) { // a single letter indicates a primitive type.
					return (Class)primitiveIndicators.get(s);
				}
				// Strips the leading 'L' and trailing ';' so Class.forName receives the plain
				// class name; a failed lookup is logged and rethrown unchecked.
				return Class.forName(s.substring(1, s.length() - 1));
			} catch (ClassNotFoundException e) {
				Log.err(e);
				throw new IllegalStateException(e.getMessage());
			}
		} else {
			return null;
		}
	}

	
	/**
	 * Runs from the static initializer at the end of the class, after the wrapper constants and
	 * maps declared above it exist; moving that block earlier would find them still null.
	 */
	private static void initInternalMaps() {
		primitive2wrapper.put(byte.class, BYTE_WRAPPER);
		primitive2wrapper.put(short.class, SHORT_WRAPPER);
		primitive2wrapper.put(int.class, INTEGER_WRAPPER);
		primitive2wrapper.put(long.class, LONG_WRAPPER);
		primitive2wrapper.put(float.class, FLOAT_WRAPPER);
		primitive2wrapper.put(double.class, DOUBLE_WRAPPER);

		primitive2wrapper.put(boolean.class, BOOLEAN_WRAPPER);
		primitive2wrapper.put(char.class, CHAR_WRAPPER);

		// Primitive classes come first from the wrapper map keys, so the map must be filled before
		// this line.
		pureJavaClasses.addAll(primitive2wrapper.keySet());
		pureJavaClasses.add(Byte.class);
		pureJavaClasses.add(Short.class);
		pureJavaClasses.add(Integer.class);
		pureJavaClasses.add(Long.class);
		pureJavaClasses.add(Float.class);
		pureJavaClasses.add(Double.class);
		pureJavaClasses.add(Boolean.class);
		pureJavaClasses.add(Character.class);
		pureJavaClasses.add(String.class);
		
		
		primitiveIndicators.put("B", byte.class);
		primitiveIndicators.put("S", short.class);
		primitiveIndicators.put("I", int.class);
		primitiveIndicators.put("J", long.class);
		primitiveIndicators.put("F", float.class);
		primitiveIndicators.put("D", double.class);
		primitiveIndicators.put("C", char.class);
		primitiveIndicators.put("Z", boolean.class);
		// void is mapped too, though no array can have void elements.
		primitiveIndicators.put("V", void.class);
	}

	/** convenience attributes **/
	
	/**
	 * Maps primitive classes to their corresponding PrimitiveWrapper objects
	 */
	private static Map primitive2wrapper = new HashMap();
	
	private static Set pureJavaClasses = new HashSet();
	
	/**
	 * used to translate 1 letter class indicators to Java Classes.
	 */
	private static Map primitiveIndicators = new HashMap();
	
	/**
	 * Lets one-dimensional primitive arrays be read element by element as boxed values, and gives
	 * the wrapper class for each primitive type.
	 */
	abstract static class PrimitiveWrapper {
		abstract Class getWrapperClass();
		abstract Object pullFromArray(Object array, int position);
	}
	
	// all primitive wrappers.
	static class ByteWrapper extends PrimitiveWrapper {
		Class getWrapperClass() { return Byte.class; }
		Object pullFromArray(Object array, int pos) {
			return new Byte(Array.getByte(array, pos));
		}
	}
	static PrimitiveWrapper BYTE_WRAPPER = new ByteWrapper();

	static class ShortWrapper extends PrimitiveWrapper {
		Class getWrapperClass() { return Short.class; }
		Object pullFromArray(Object array, int pos) {
			return new Short(Array.getShort(array, pos));
		}
	}
	static PrimitiveWrapper SHORT_WRAPPER = new ShortWrapper();
	
	static class IntegerWrapper extends PrimitiveWrapper {
		Class getWrapperClass() { return Integer.class; }
		Object pullFromArray(Object array, int pos) {
			return new Integer(Array.getInt(array, pos));
		}
	}
	static PrimitiveWrapper INTEGER_WRAPPER = new IntegerWrapper();
	
	static class LongWrapper extends PrimitiveWrapper {
		Class getWrapperClass() { return Long.class; }
		Object pullFromArray(Object array, int pos) {
			return new Long(Array.getLong(array, pos));
		}
	}
	static PrimitiveWrapper LONG_WRAPPER = new LongWrapper();
	
	static class FloatWrapper extends PrimitiveWrapper {
		Class getWrapperClass() { return Float.class; }
		Object pullFromArray(Object array, int pos) {
			return new Float(Array.getFloat(array, pos));
		}
	}
	static PrimitiveWrapper FLOAT_WRAPPER = new FloatWrapper();
	
	static class DoubleWrapper extends PrimitiveWrapper {
		Class getWrapperClass() { return Double.class; }
		Object pullFromArray(Object array, int pos) {
			return new Double(Array.getDouble(array, pos));
		}
	}
	static PrimitiveWrapper DOUBLE_WRAPPER = new DoubleWrapper();
	
	static class CharWrapper extends PrimitiveWrapper {
		Class getWrapperClass() { return Character.class; }
		Object pullFromArray(Object array, int pos) {
			return new Character(Array.getChar(array, pos));
		}
	}
	static PrimitiveWrapper CHAR_WRAPPER = new CharWrapper();
	
	static class BooleanWrapper extends PrimitiveWrapper {
		Class getWrapperClass() { return Boolean.class; }
		Object pullFromArray(Object array, int pos) {
			// Autoboxing produces the Boolean here, where the other wrappers construct the object
			// explicitly.
			return Array.getBoolean(array, pos);
		}
	}
	static PrimitiveWrapper BOOLEAN_WRAPPER = new BooleanWrapper();

	static {
		initInternalMaps();
	}
}
