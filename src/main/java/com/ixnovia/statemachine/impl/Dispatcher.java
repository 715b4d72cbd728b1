/*
 * Work prepared for an action and run later by dispatch, which may raise marshalling or activity
 * errors.
 */
package com.ixnovia.statemachine.impl;

import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.MarshallingException;

public interface Dispatcher {
	void dispatch() throws MarshallingException, NoSuchActivityException, ExecutableActivityException;
}
