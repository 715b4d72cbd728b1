/*
 * Named entity that exposes a string identifier through getId.
 */
package com.ixnovia.marshalling.objects;

public interface Symbol {
	String getId();
}
