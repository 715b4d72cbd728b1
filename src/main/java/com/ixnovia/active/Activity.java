package com.ixnovia.active;

import com.ixnovia.model.Entity;

/**
 * An activity is something that results in a state change of at least one instance. In that sense,
 * an activity is a result of either an objects need to fulfill itself or a need to respond
 * to changes in the environment.
 *
 * All activities must be designed in a way that enables smooth integration with the
 * framework. A special activity case, so-called running activity, is of a special interest.
 * Instead of changing a single objects state, those need to introduce new objects in the system.
 * Running activity may be composed of many activities one of which in addition have the capability
 * of spawning new objects and introducing them in the system.
 *
 * A running activity may for example act even without an explicitly provided input. In that case
 * <code>requiresInput(Active)</code> may return false value at all times.
 * An extremely important operation is an activity execution.
 *
 * A running activity ('activity' in the future as long as used as a noun) may also return a string describing
 * states of different objects. Not only should a developer point at the objects which are involved,
 * te dispatcher can be requested to provide users with the best effort execution (incase of failure)
 * including descriptions of failures in complex activities.
 */
public interface Activity extends Entity {

}
