/*
 * Double dispatch target that tells leaf components apart from composites.
 */
package com.ixnovia.util.xmlbuilders;

public interface CompositeBuilderVisitor
{
    public Object visit(ComponentBuilder cb, Object data);
    public Object visit(CompositeBuilder cb, Object data);
}
