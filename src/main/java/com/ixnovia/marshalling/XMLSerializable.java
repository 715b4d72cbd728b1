package com.ixnovia.marshalling;

/**
 * Marker interface for classes that can be serialized to XML.
 */
public interface XMLSerializable {
}
