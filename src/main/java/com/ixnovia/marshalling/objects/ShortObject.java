/*
 * Marshalled short value that supports increment, decrement, casting and generic Number access.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

public interface ShortObject extends Incrementable, Decrementable, Castable, NumberObject, PrimitiveType, Marshalled {
	Short getShort();
}
