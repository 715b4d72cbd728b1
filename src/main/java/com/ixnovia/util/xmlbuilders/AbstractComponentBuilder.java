/*
 * Base for builders that carry an element name and a link to the composite that created them;
 * makeClone copies the builder with Object.clone, and accept hands the builder to the visitor as a
 * leaf component.
 */
package com.ixnovia.util.xmlbuilders;

public abstract class AbstractComponentBuilder implements ComponentBuilder
{
    protected CompositeBuilder composite;
    protected String element;


    public AbstractComponentBuilder(String element)
    {
        this.element = element;
    }

    public void setComposite(CompositeBuilder composite)
    {
        this.composite = composite;

    }

    public CompositeBuilder getComposite()
    {
        return composite;
    }

    public String getElement()
    {
        return element;
    }

    public Object accept(CompositeBuilderVisitor vis, Object data)
    {
        return vis.visit(this, data);
    }

    public Builder makeClone()
    {
        try
        {
            // Object.clone makes a shallow copy, so the clone shares element and composite;
            // Builder extends Cloneable, so the call is permitted here.
            Object cloned = super.clone();
            return (Builder) cloned;
        }
        catch(CloneNotSupportedException e)
        {
            throw new RuntimeException(e);
        }
    }

}
