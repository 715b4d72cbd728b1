package com.ixnovia.security;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.statemachine.StateMachineSessionLink;

/**
 * A link through which new security sessions are opened.
 */
public interface SecuritySessionLink extends StateMachineSessionLink {

    /**
     * Create a security session through this link.
     * @return new non logged SecuritySession
     */
    public SecuritySession createSecuritySession(final String name) throws NoSuchActiveException;

}
