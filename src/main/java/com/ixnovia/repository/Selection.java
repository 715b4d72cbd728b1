package com.ixnovia.repository;

import java.util.Vector;

/**
 * A Selection is generally a kind of shortcut to perform some operations on a set of documents without going
 *  thru all documents of a repository.<p/>
 * <p>  A selection is made of a list of SelectionRules. The document set that the selection represent is
 * discoverable by iterating through the documents and checking the contains() predicate.
 * <p/>
 * <p>Rules can be removed or added from a Selection. All changes can be listened to by SelectionListener.
 * A Selection change when its internal rule change.</p>
 *
 */
public interface Selection  extends SelectionRule
{

    /**
     * True if the selection holds no rules.
     */
    public boolean isEmpty();
    
    /**
     * Get the list of SelectionRule
     * @return The rules collection
     */
    public Vector getRules();

     /**
     * Clear the selection
     */
    public void clear();

    

    /**
     * Add a SelectionRule into the receiver
     */
    public void addRule(SelectionRule rule)throws SelectionException;

    /**
     * Remove a SelectionRule from the receiver. The rule must had been added in first place.
     * @param rule The SelectionRule to remove
     */
    public void removeRule( SelectionRule rule)throws SelectionException;
    
    /**
     * Return True if the receiver contains the given SelectionRule.
     * @param rule The rule to test
     * @return A boolean indicating if the rule belongs to the receiver
     */    
    public boolean hasRule(SelectionRule rule);
    

    /**
     * Register a listener to this selection. The listener will receive the events
     * whenever the rules of this selection change.
     *
     * @param l The luistener to register.
     */
    public void addListener(SelectionListener l);

    /**
     * Remove the listner from the selection listener collection
     *
     * @param l The listener to remove
     */
    public void removeListener(SelectionListener l);


}
