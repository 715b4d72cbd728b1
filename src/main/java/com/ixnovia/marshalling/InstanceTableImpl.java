/*
 * Keeps a HashMap from object instances to DOM nodes, wrapping each instance in a new IdObjectImpl
 * key for every put, get and containment check.
 */
package com.ixnovia.marshalling;

import com.ixnovia.marshalling.objects.impl.IdObjectImpl;
import com.ixnovia.metadata.Annotated;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;

public class InstanceTableImpl implements InstanceTable
{
  private final Map table = new HashMap();

  public Node getNode( Object instance )
  {
    return (Node)table.get( new IdObjectImpl( instance ) );
  }

  public void putNode( Object instance, Node node )
  {
    table.put( new IdObjectImpl( instance ), node );
  }

  public boolean isEmpty()
  {
    return table.isEmpty();
  }

  public int size()
  {
    return table.size();
  }

  public boolean contains( Object instance )
  {
    // Only here is an Annotated wrapper replaced by its annotated object before lookup; getNode
    // and putNode use the instance as given.
    if( instance instanceof Annotated ) {
      instance = ( (Annotated)instance ).getAnnotatedObject();
    }
    return table.containsKey( new IdObjectImpl( instance ) );
  }
}
