package com.ixnovia.model;

import com.ixnovia.marshalling.objects.NameRegister;

/**
 * Expression text tagged with its language; evaluation reads names from a NameRegister.
 */
public interface Expression extends Element {
    public String getLanguage();
    public String getBody();

    /*
     * Evaluates the value of the body based on the NameRegister content.
     */
    public Object evaluate(NameRegister nr);
}
