package com.ixnovia.model;

/**
 * Action that invokes a model Operation.
 */
public interface CallAction extends Action
{
    /**
     * The operation being invoked by this action
     * @link aggregationByValue
     * @associates <{Operation}>
     **/
    public Operation getOperation();
}
