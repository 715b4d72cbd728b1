/*
 * Marshalled marker type for null, declaring no members of its own.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.proxies.ProxiedObject;

public interface NullObject extends Callable, Marshalled, Visitable, ProxiedObject {

}
