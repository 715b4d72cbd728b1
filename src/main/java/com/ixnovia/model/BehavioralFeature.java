package com.ixnovia.model;

/**
 * Feature describing an operation or method, with a query flag and an ordered parameter list.
 */
public interface BehavioralFeature extends Feature {
    /** <p>If true, then invoking this operation does not affect the system state.</p>
     * <p>If false, then invoking this operation may affect the system state.</p>
     */
    public boolean isQuery();
    /** <p>
     * The parameters of the method. Each parameter describes either an input
     * argument or return value of the method call. A BehavioralFeature may
     * have at most one return parameter. A BehavioralFeature that has a return
     * parameter is called a query.</p>
     * <p>
     * If ISQUERY is true, then a BehavioralFeature may not have any non-return
     * parameters whose kind is OUT or INOUT.</p>
     */
    public Parameter[] getParameters();
}
