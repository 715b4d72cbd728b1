/*
 * An expression type that adds no members; Method.getBody returns it.
 */
package com.ixnovia.model;

public interface ProcedureExpression extends Expression {


}
