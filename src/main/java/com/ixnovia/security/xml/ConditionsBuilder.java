/*
 * Groups condition elements: it registers one ConditionBuilder, with no source builders of its
 * own, for each child named condition, alongside any passed-in source.
 */
package com.ixnovia.security.xml;

import com.ixnovia.util.xmlbuilders.ComponentBuilder;
import com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder;

public class ConditionsBuilder extends AbstractSubjectBuilder {
    public static final String CONDITION = "condition";

    public ConditionsBuilder(String element, com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder.BuilderSet source) {
        super(element, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[]{
                new ConditionBuilder(CONDITION, null)}, source));
    }
}
