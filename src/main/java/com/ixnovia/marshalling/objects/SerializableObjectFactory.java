/*
 * Wraps a Serializable value in a SerializableObject; no other way of creating one is declared.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.ObjectFactory;

import java.io.Serializable;

public interface SerializableObjectFactory extends ObjectFactory {
	SerializableObject newSerializableObject(Serializable value);
}
