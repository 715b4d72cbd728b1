package com.ixnovia.repository;

/**
 * This listener will receive the modifications events made on a selection.
 */
public interface SelectionListener
{
    /**
     * Fired after a rule is added to the given selection.
     */
    void onRuleAdded(Selection db,SelectionRule rule);
    
    /**
     * Fired after a rule is removed from the given selection.
     */
    void onRuleRemoved(Selection db,SelectionRule rule);
    
    /**
     * Fired when the selection is cleared, not once per rule.
     */
    void onClear(Selection db);
    
}
