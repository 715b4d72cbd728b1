/*
 * Wraps a StateCondition built by StateConditionFactory and adds an integer priority. Every other
 * method, including equals, hashCode and toString, delegates to the wrapped condition. Each
 * constructor parses a new condition from an alias and an expression, which come from plain
 * strings, a Stamp or another condition. Parse failures in the string and Stamp constructors reach
 * the caller as StateConditionException, while the no-argument and copying constructors log them
 * and rethrow them as IllegalStateException.
 */
package com.ixnovia.model;

import com.ixnovia.statemachine.StateMachineListener;
import com.ixnovia.util.Log;

import java.io.Serializable;
import java.util.ResourceBundle;

public class PriorityConditionImpl implements PriorityCondition, Serializable {
    private int priority;
    /**
     * Package-private field that holds the parsed condition and receives every delegated call.
     */
    StateCondition sc;

    /**
     * Default state condition, parsed from the expression "*" with the
     * alias "Default".
     *
     * Its priority is -1, the lowest.
     */
    public static final PriorityCondition DEFAULT_CONDITION = new PriorityConditionImpl();

    /**
     * Creates the default state condition.
     */
    public PriorityConditionImpl() {
        priority = -1;
        try {
            sc = StateConditionFactory.newInstance().parse("Default", "*");
        } catch(StateConditionException sce) {
            Log.err(sce);
            throw new IllegalStateException(sce.getMessage());
        }
    }
    /**
     * Creates a priority state condition based on an expression.
     *
     */
    public PriorityConditionImpl(String alias, String expr, int priority) throws StateConditionException {
        this.priority = priority;
        this.sc = StateConditionFactory.newInstance().parse(alias, expr);
    }

    public PriorityConditionImpl(String alias, Stamp stamp, int priority) throws StateConditionException {
        this.priority = priority;
        this.sc = StateConditionFactory.newInstance().parse(alias, stamp.getExpression());
    }

    public PriorityConditionImpl(StateCondition ssc, int priority) {
        this.priority = priority;
        try {
            // Re-parses the alias and expression instead of keeping ssc, so this object wraps its
            // own condition instance.
            this.sc = StateConditionFactory.newInstance().parse(ssc.getAlias(), ssc.getExpression());
        } catch(StateConditionException sce) {
            Log.err(sce);
            throw new IllegalStateException(sce.getMessage());
        }
    }
    public int getPriority() {
        return priority;
    }

    public String getAlias() {
        return sc.getAlias();
    }
    public boolean probe(Stamp stamp) {
        return sc.probe(stamp);
    }

    public String getExpression() {
        return sc.getExpression();
    }

    public void addListener(StateMachineListener sml) {
        sc.addListener(sml);
    }

    public void removeListener(StateMachineListener sml) {
        sc.removeListener(sml);
    }

    public void onExit(com.ixnovia.statemachine.StateMachine model) {
        sc.onExit(model);
    }

    public void onEnter(com.ixnovia.statemachine.StateMachine model) {
        sc.onEnter(model);
    }
    /**
     * Hash and equality come only from sc, so priority plays no part: the result is whatever sc
     * returns, whether the priority is 1 or 5.
     */
    public int hashCode() {
        return sc.hashCode();
    }

    public boolean equals(Object o) {
        return sc.equals(o);
    }

    public String toString() {
        return sc.toString();
    }

    public String localize(ResourceBundle rb, String alias) {
        return sc.localize(rb, alias);
    }
}
