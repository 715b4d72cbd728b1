/*
 * Adds nothing to StateMachineSessionListener; it only gives listeners for security sessions their
 * own type.
 */
package com.ixnovia.security;

import com.ixnovia.statemachine.StateMachineSessionListener;

public interface SecuritySessionListener extends StateMachineSessionListener {
}
