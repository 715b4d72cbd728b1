package com.ixnovia.model;

import com.ixnovia.statemachine.StateMachineListener;

import java.util.ResourceBundle;

/**
 * A state condition matches or does not match a state. It is possible to
 * register state machine listeners that are notified while the condition matches.
 */
public interface StateCondition extends StateMachineListener {
    /**
     * @return the alias that stands in for this state condition.
     */
    String getAlias();
    /**
     * proves or disproves if the given state matches this StateCondition.
     * 
     * @param configuration
     *            Stamp
     * @return true, iff this StateCondition is true in the context of the given
     *         state.
     */
    boolean probe( Stamp configuration );
    
    /**
     * @return a printable textual representation of this StateCondition, i.e. the expression.
     */
    String getExpression();
    
    /**
     * Adds a new StateMachineListener that is notified by this StateCondition
     * on enter and exit events while this StateCondition matches.
     */
    void addListener( StateMachineListener sml );
   
    /**
     * Removes a former registered StateMachineListener from this StateCondition.
     */
    void removeListener( StateMachineListener sml );
    
    /**
     * Replaces string patterns with the string resources of the
     * given resource bundle. The pattern is defined by prefix concatenated with 
     * a state ident, which is found in the stamp expression.      
     * 
     * @param bundle The bundle that stores the string resources.
     * @param prefix  The prefix of the pattern string. 
     * @return a String with replaced pattern
     */
    String localize( ResourceBundle bundle, String prefix );
    
}
