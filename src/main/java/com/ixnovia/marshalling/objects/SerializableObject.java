/*
 * Marshalled, proxiable wrapper around a java.io.Serializable value, returned by getSerializable.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.proxies.ProxiedObject;

import java.io.Serializable;

public interface SerializableObject extends Marshalled, ProxiedObject {
	Serializable getSerializable();
}
