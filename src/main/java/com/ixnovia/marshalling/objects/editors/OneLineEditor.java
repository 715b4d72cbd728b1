package com.ixnovia.marshalling.objects.editors;

import com.ixnovia.marshalling.objects.impl.StringObjectImpl;
import com.ixnovia.metadata.objecteditor.Modifier;

/**
 * A simple editor for String objects.
 *  */

public class OneLineEditor extends StringObjectEditor {
    /**
     * Creates the object with default dimension of the text area: 50 (width) x 15 (height)
     * @param object
     */
    public OneLineEditor(Object object, Modifier modifier) {
        super(object, modifier);
    }

    /**
     * Every edited string is wrapped in a new StringObjectImpl, with no parsing or validation.
     */
    protected Object prepareObject(String string) {
        return new StringObjectImpl(string);
    }
}
