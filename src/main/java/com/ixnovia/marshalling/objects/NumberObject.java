/*
 * Exposes a wrapped value as a java.lang.Number for generic numeric handling.
 */
package com.ixnovia.marshalling.objects;

public interface NumberObject {
	Number getNumber();
}
