package com.ixnovia.model;

/**
 * Action that creates an instance of a classifier.
 */
public interface CreateAction extends Action
{
/**
 * The classifier this action instantiates.
 **/
    public Classifier getInstantiation();
}
