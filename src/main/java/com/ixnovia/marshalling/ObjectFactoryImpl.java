/*
 * Declares an empty public class that implements no interface and has no members.
 */
package com.ixnovia.marshalling;

public class ObjectFactoryImpl {
}
