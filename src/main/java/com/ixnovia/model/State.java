package com.ixnovia.model;

public interface State extends StateVertex {
    /**
     * @return An entry action.
     */
    Action getEntry();
    /**
     * @return An exit action.
     */
    Action getExit();
    /**
     * @return A do activity.
     */
    Action getDoActivity();
    /**
     * Stamp of this state within its containers.
     */
    Stamp getStamp();
    /**
     * @return Returns the internal(non copmpound) transitions, mamely
     *         equeal source and target state.
     */
    Transition[] getInternalTransitions();
    Transition getInternalTransition( String id ) throws NoSuchTransition;
    /**
     * Regions are treated by Stamp as anonymous containers that are skipped when printing
     * expressions.
     */
    boolean isRegion();
}
