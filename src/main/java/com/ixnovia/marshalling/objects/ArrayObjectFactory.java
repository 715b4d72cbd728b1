/*
 * Declares the ways to create ArrayObject instances: empty from an element class and dimension,
 * filled from one value or an array of values, from an existing array or collection, by copying
 * another ArrayObject with new content, or from an input stream.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.ObjectFactory;

import java.io.InputStream;

public interface ArrayObjectFactory extends ObjectFactory {
    
    public ArrayObject newArrayObject(Class elementClass, int dimension);
    
    public ArrayObject newArrayObject(Class elementClass, int dimension, Object obj) throws MarshallingException;
    
    public ArrayObject newArrayObject(Class elementClass, int dimension, Object[] objs) throws MarshallingException;

    public ArrayObject newArrayObject(Object arrayOrCollection);
    
    public ArrayObject newArrayObject(ArrayObject copy, Object obj) throws MarshallingException;
    
    public ArrayObject newArrayObject(ArrayObject copy, Object[] obj) throws MarshallingException;
    
    public ArrayObject newArrayObject(InputStream istream) throws MarshallingException;
    
}
