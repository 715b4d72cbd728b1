/*
 * A state vertex that has a kind, with a visitor hook that dispatches on that kind.
 */
package com.ixnovia.model;

public interface Pseudostate extends StateVertex {
    public PseudostateKind getKind();
    public Object acceptKind(PseudostateKind.Visitor v, Object param);
}
