/*
 * Base for builders nested under a SubjectBuilder; it gives each one the subject and model held by
 * a builder further up its composite chain.
 */
package com.ixnovia.security.xml;

import com.ixnovia.security.SecuritySubject;
import com.ixnovia.util.xmlbuilders.ComponentBuilder;
import com.ixnovia.util.xmlbuilders.CompositeBuilder;
import com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder;

public abstract class AbstractSubjectBuilder extends DefaultCompositeBuilder {
    public AbstractSubjectBuilder(com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder.BuilderSet components) {
        super(components);
    }

    public AbstractSubjectBuilder(ComponentBuilder[] components) {
        super(components);
    }

    public AbstractSubjectBuilder(String element, ComponentBuilder[] components) {
        super(element, components);
    }

    public AbstractSubjectBuilder(String element, com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder.BuilderSet set) {
        super(element, set);
    }

    /**
     * Follows getComposite until it returns null, so the top builder is reached from any depth;
     * that builder must be a SubjectBuilder, which is checked only when assertions are enabled.
     */
    SecuritySubject getSubject() {

        CompositeBuilder parent = this;

        while (parent.getComposite() != null) {
            parent = parent.getComposite();
        }

        assert parent instanceof SubjectBuilder;
        return ((SubjectBuilder) parent).subject;
    }

    /**
     * Stops one level lower than getSubject: the loop ends at the builder whose own composite has
     * no composite, and reads model from that builder.
     */
    String getModel() {

        CompositeBuilder parent = this;

        while (parent.getComposite().getComposite() != null) {
            parent = parent.getComposite();
        }

        assert parent instanceof SubjectBuilder;
        return ((SubjectBuilder) parent).model;
    }
}
