/*
 * Maps object instances to DOM nodes, with lookup, storage, membership and size queries.
 */
package com.ixnovia.marshalling;

import org.w3c.dom.Node;

public interface InstanceTable
{
  Node getNode( Object instance );

  void putNode( Object instance, Node node );

  boolean isEmpty();

  int size();

  boolean contains( Object instance );
}
