/*
 * Checked exception that keeps the condition source and appends it to the message, giving "Syntax
 * problem(expression=...)".
 */
package com.ixnovia.model;

public class StateConditionException extends Exception {
    final String expression;
    public StateConditionException( String message, String expression, Throwable cause ) {
        super( message + "(expression=" + expression + ")", cause );
        this.expression= expression;
    }

    public String getExpression(){
        return expression;
    }
    
}
