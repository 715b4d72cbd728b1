package com.ixnovia.security;

import com.ixnovia.statemachine.StateMachine;

/**
 * A state machine guarded by roles, with an owner role and its own security administrator.
 */
public interface SecuritySubject extends StateMachine {

    SecuritySession getSecuritySession();
    
    Role getOwnerRole();
    
    SecuritySubjectAdministrator getSecurityAdministrator();
    
    /** Creates a security link usable for loading of this security subject.
     */
    SecuritySessionLink createSecurityLink();
    
    SecuritySubjectConfiguration getSubjectConfiguration();
}
