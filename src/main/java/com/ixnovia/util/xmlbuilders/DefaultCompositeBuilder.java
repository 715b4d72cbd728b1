/*
 * Builds a tree of child builders from XML events. Each nested element's name is matched against
 * prototype builders, and a clone of the match is attached as a child in document order. When no
 * prototype matches, a clone of this composite is attached instead. Clones share the prototypes
 * but each gets its own child list. The get, getLast and acceptChildren methods then read or visit
 * those children, while the composite itself ignores element events, attributes and text.
 */
package com.ixnovia.util.xmlbuilders;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.xml.sax.Attributes;

public class DefaultCompositeBuilder extends AbstractComponentBuilder implements CompositeBuilder
{
    public interface BuilderSet
    {
        public ComponentBuilder[] getBuilders();
    }

    public static class DefaultBuilderSet implements BuilderSet
    {
        /**
         * LinkedHashSet keeps the given order and drops a builder listed twice; for the builders
         * shown, which keep Object.equals, a duplicate means the same instance.
         */
        final Set builders = new LinkedHashSet();

        public DefaultBuilderSet(ComponentBuilder[] builders, BuilderSet additional)
        {
            this.builders.addAll(Arrays.asList(builders));
            if(additional != null)
            {
                // Additional builders come after the array, so for a shared element name they win
                // in the composite's map.
                this.builders.addAll(Arrays.asList(additional.getBuilders()));
            }
        }

        public DefaultBuilderSet(ComponentBuilder[] set)
        {
            builders.addAll(Arrays.asList(set));
        }

        public ComponentBuilder[] getBuilders()
        {
            return (ComponentBuilder[]) builders.toArray(new ComponentBuilder[builders.size()]);
        }


    }

    protected final ComponentBuilder[] prototypes;
    /**
     * Element name to prototype; when two prototypes share a name, the later one in prototypes
     * order is kept.
     */
    protected final Map prototypesMap = new HashMap();

    protected Vector result = new Vector();

    public DefaultCompositeBuilder(BuilderSet components)
    {
        this(null, components);
    }

    public DefaultCompositeBuilder(ComponentBuilder[] components)
    {
        this(null, components);
    }

    public DefaultCompositeBuilder(String element, ComponentBuilder[] components)
    {
        this(element, new DefaultBuilderSet(components));
    }

    public DefaultCompositeBuilder(String element, BuilderSet set)
    {
        super(element);
        this.prototypes = set.getBuilders();
        for(int i = 0; i < prototypes.length; i++)
        {
            ComponentBuilder component = prototypes[i];
            prototypesMap.put(component.getElement(), component);
        }
    }


    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        // do nothing
    }

    public void endElement(String uri, String localName, String qName)
    {
        // do nothing
    }

    public void characters(String chars)
    {
        // do nothing
    }

    public Builder makeClone()
    {
        // The shallow clone still shares prototypes and map, but needs its own child list or
        // children would land in the original's Vector.
        DefaultCompositeBuilder clone = (DefaultCompositeBuilder) super.makeClone();
        clone.result = new Vector();
        return clone;
    }

    public Builder getDivertBuilder(String element)
    {
        // Example: with prototypes [SimpleBuilder("name")], element name gets a SimpleBuilder
        // clone, while unknown element doc gets a clone of this composite that keeps this
        // composite's element, not doc, and matches deeper elements the same way.
        ComponentBuilder cb = (ComponentBuilder) prototypesMap.get(element);
        if(cb == null)
        {
            cb = this;
        }
        // Cloning leaves the prototype untouched, so each occurrence gets its own empty builder,
        // recorded before any of its events arrive.
        cb = (ComponentBuilder) cb.makeClone();
        cb.setComposite(this);
        result.add(cb);
        return cb;
    }

    public Object getResult()
    {
        return result;
    }

    public ComponentBuilder get(String key, int index)
    {
        int i = 0;
        for(Iterator iterator = result.iterator(); iterator.hasNext();)
        {
            ComponentBuilder cb = (ComponentBuilder) iterator.next();
            // A child with a null element never matches.
            if(cb.getElement() != null && cb.getElement().equals(key))
            {
                // The index counts only matching children: for children a, b, a, get("a", 1)
                // returns the third child; an index past the matches or below zero gives null.
                if(i == index)
                {
                    return cb;
                }
                else
                {
                    i++;
                }
            }
        }
        return null;
    }

    public ComponentBuilder[] get(String key)
    {
        Vector res = new Vector();
        for(Iterator iterator = result.iterator(); iterator.hasNext();)
        {
            ComponentBuilder cb = (ComponentBuilder) iterator.next();
            if(cb.getElement() != null && cb.getElement().equals(key))
            {
                res.add(cb);
            }
        }
        return (ComponentBuilder[]) res.toArray(new ComponentBuilder[res.size()]);
    }

    public ComponentBuilder getLast(String key)
    {
        // Every child is scanned, so the last match wins; null when none match.
        ComponentBuilder res = null;
        for(Iterator iterator = result.iterator(); iterator.hasNext();)
        {
            ComponentBuilder cb = (ComponentBuilder) iterator.next();
            if(cb.getElement() != null && cb.getElement().equals(key))
            {
                res = cb;
            }
        }
        return res;
    }

    public Object accept(CompositeBuilderVisitor vis, Object data)
    {
        return vis.visit(this, data);
    }


    public Object acceptChildren(CompositeBuilderVisitor vis, Object data)
    {
        // Children are visited in order, but only the last child's return value is passed back;
        // with no children the result is null.
        Object res = null;
        for(Iterator iterator = result.iterator(); iterator.hasNext();)
        {
            ComponentBuilder cb = (ComponentBuilder) iterator.next();
            res = cb.accept(vis, data);
        }
        return res;
    }

    public BuilderSet getBuilderSet()
    {
        return new DefaultBuilderSet(prototypes);
    }
}
