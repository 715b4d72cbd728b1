package com.ixnovia.repository;

import java.util.Set;

/**
 * A {@link RepositoryHandler RepositoryHandler} group
 */
public interface RepositorySessionGroup
{
    /**
     * Adds a session to this group.
     *
     * @param session the session to add
     * @param parent the parent session to the one added
     * @param makeCurrent true id the just added session need to be current
     */
    void addSession(RepositoryHandler session, RepositoryHandler parent, boolean makeCurrent);
  
    /**
     * Adds a session to this group.
     *
     * @param session the session to add
     * @param parent the parent session to the one added
     * @param makeCurrent true id the just added session need to be current
     * @param fireEvents only fired when true
     */
    void addSession(RepositoryHandler session, RepositoryHandler parent, boolean makeCurrent, boolean fireEvents);

    /**
     * Adds a session to this group.
     *
     * @param session the session to add
     */
    void addSession(RepositoryHandler session);
  
    /**
     * Retrieve this group's sessions.
     * @return an array containing this group's sessions.
     * Returns a 0 length array if no such session exists.
     */
    RepositoryHandler[] getSessions();
    
    /**
     * Renames a session alias.
     *
     * @param session the session to rename
     * @param newAlias the new alias
     * @throws RepositorySessionGroupException if the operation cannot succeed
     */
    void renameSession(RepositoryHandler session, String newAlias) throws RepositorySessionGroupException;
 
    /**
     * Retrieves the current session.
     * @return the current session
     */
    RepositoryHandler getCurrentSession();
  
    /**
     * Defines the current session.
     *
     * @param session the session to make current (null not accepted)
     * @throws IllegalArgumentException if the session is null
     * or not an element of this group. 
     */
    void setCurrentSession(RepositoryHandler session);
  
    /**
     * Removes this group's session
     * @param session the session to remove from the group
     * @return the session or null if no such session exists in this group
     */
    RepositoryHandler removeSession(RepositoryHandler session);

    /**
     * Retrieve a session from this group.
     * @param id the session identifier
     * @return the session identified by the id.
     * @throws IllegalArgumentException if no such session is found.
     */
    RepositoryHandler getSession(String id) throws IllegalArgumentException;

    /**
     * Creates a session group memento
     */
    RepositorySessionGroupMemento createMemento();
  
    /**
     * Discards all sessions.
     */
    void discardAllSessions();
  
    /**
     * Closes and discard all sessions.
     */
    void close();

    /************************************
     *                                  *
     * - Event notifications            *
     *                                  *
     ************************************/
        
    /**
     * Adds a listener
     * @param l the listener
     */
    void addListener(RepositorySessionGroupListener l); 
    /**
     * Removes a listener
     * @param l the listener
     */
    void removeListener(RepositorySessionGroupListener l);
  
    /**
     * Invokes a runnable task in the context of this group. The invoke call
     * returns immediately.
     * @param r the task to execute
     */
    void invokeLater(Runnable r);

    // Selections
    
    /**
     * Creates a brand new selection
     * @param selectionName the name of the new selection
     * @return the created selection
     * @throws SelectionException if a problem occured
     */
    Selection createSelection(String selectionName) throws SelectionException;

    /**
     * Removes a selection 
     * @param selection the selection to remove
     * @throws SelectionException if a problem occured
     */
    void removeSelection(Selection selection) throws SelectionException;

    /**
     * Retrieves this group's selection set. 
     * @return the selection set
     */
    Set getSelections();

    /**
     * Retrieves the current selection
     * @return the current selection
     */
    Selection getCurrentSelection();

    /**
     * Sets the current selection
     * @param selection the selection to set
     * @throws SelectionException if a problem occured during the call
     */
    void setCurrentSelection(Selection selection) throws SelectionException;
}
