/*
 * Marshalled long value that supports increment, decrement, casting and generic Number access.
 */
package com.ixnovia.marshalling.objects;

import com.ixnovia.marshalling.Marshalled;

public interface LongObject extends Incrementable, Decrementable, Castable, NumberObject , PrimitiveType, Marshalled {
	Long getLong();
}
