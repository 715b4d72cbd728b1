/*
 * State instance that only passes its vertex and instances to AbstractStateInstance.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.model.StateVertex;

public class SimpleStateInstance extends AbstractStateInstance implements StateInstance {


    public SimpleStateInstance(StateVertex descr, StateInstances instances) {
	super(descr, instances);
    }

}
