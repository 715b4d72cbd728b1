/*
 * Builds a matrix element whose cell children go to a CellBuilder, merged with any additional
 * builders the caller passes.
 */
package com.ixnovia.security.xml;

import com.ixnovia.util.xmlbuilders.ComponentBuilder;
import com.ixnovia.util.xmlbuilders.DefaultCompositeBuilder;

public class MatrixBuilder extends AbstractSubjectBuilder {

    public MatrixBuilder(String element, DefaultCompositeBuilder.BuilderSet additional) {
        super(element, new DefaultCompositeBuilder.DefaultBuilderSet(new ComponentBuilder[] {new CellBuilder("cell", null)}, additional));
    }

}
