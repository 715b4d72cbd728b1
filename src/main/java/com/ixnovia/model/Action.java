package com.ixnovia.model;

import com.ixnovia.marshalling.objects.NameRegister;

/**
 * Model action whose target, arguments and script are all expressions.
 */
public interface Action extends ModelElement {
    public ObjectSetExpression getTarget();
    public Argument[] getActualArguments();
    public ActionExpression getScript();

    /**
     * Evaluate the actual arguments and record the results in the NameRegister
     *
     * @param nr 
     * @return java.lang.Object[]
     */
    public Object[] evaluateArguments(NameRegister nr);

}
