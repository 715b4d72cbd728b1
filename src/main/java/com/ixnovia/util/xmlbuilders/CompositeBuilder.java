/*
 * A component holding child builders, found by element name and position, whose children a visitor
 * can walk.
 */
package com.ixnovia.util.xmlbuilders;

public interface CompositeBuilder extends ComponentBuilder
{
    public ComponentBuilder get(String key, int index);
    public ComponentBuilder[] get(String key);
    public ComponentBuilder getLast(String key);
    public Object acceptChildren(CompositeBuilderVisitor vis, Object data);
}
