/*
 * Marshalled, visitable primitive value that reports its default value through getDefault.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.proxies.ProxiedObject;

public interface PrimitiveType extends Marshalled, Visitable, ProxiedObject {
	Object getDefault();
}
