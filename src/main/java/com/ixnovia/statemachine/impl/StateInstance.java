/*
 * Vertex instance that can be entered and exited and reports whether active.
 */
package com.ixnovia.statemachine.impl;

public interface StateInstance extends StateVertexInstance {

    void enter(StateMachineContext context);

    void exit(StateMachineContext context);

    boolean isActive();
}
