/*
 * Collects the id child of an activity element and does nothing when the element closes, so the id
 * is only read through getId.
 */
package com.ixnovia.security.xml;

import com.ixnovia.util.xmlbuilders.ComponentBuilder;
import com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder;
import com.ixnovia.util.xmlbuilders.SimpleBuilder;

public class ActivityBuilder extends AbstractSubjectBuilder {
    public static final String ID = "id";

    public ActivityBuilder(String element, com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder.BuilderSet source) {
        super(element, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[]{new SimpleBuilder(ID, false)}, source));
    }

    /**
     * The source set is empty, so the id component is the only one registered.
     */
    public ActivityBuilder(String element) {
        this(element, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[0]));
    }

    /**
     * Takes the result of the first id component as text.
     */
    String getId() {
        return get(ID, 0).getResult().toString();
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
    }

}
