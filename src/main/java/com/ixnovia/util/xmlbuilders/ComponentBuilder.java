/*
 * A builder bound to an element name, linked to its parent composite and visitable.
 */
package com.ixnovia.util.xmlbuilders;

public interface ComponentBuilder extends Builder
{
    public String getElement();
    public void setComposite(CompositeBuilder composite);
    public CompositeBuilder getComposite();
    public Object accept(CompositeBuilderVisitor vis, Object data);
}
