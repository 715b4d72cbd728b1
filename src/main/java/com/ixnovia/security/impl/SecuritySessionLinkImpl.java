package com.ixnovia.security.impl;

import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.SecuritySessionLink;
import com.ixnovia.security.SecuritySubject;
import com.ixnovia.statemachine.impl.StateMachineLinkImpl;

import java.io.IOException;

/**
 * Link whose connections are treated as security sessions.
 */
public class SecuritySessionLinkImpl extends StateMachineLinkImpl implements SecuritySessionLink {

  /**
   * Creates a new instance and binds it to the specified SecuritySubject.
   *
   * @param sub The <SecuritySubject> this object is attached to.
   * @throws java.io.IOException
   */
  public SecuritySessionLinkImpl(SecuritySubject sub) throws IOException {
    super(sub);
  }


  public SecuritySession createSecuritySession(String deploymentAlias) throws NoSuchActiveException {
    // The cast expects the deployment behind the alias to produce a SecuritySession; any other
    // session type throws ClassCastException.
    return (SecuritySession) connect(deploymentAlias);
  }

}
