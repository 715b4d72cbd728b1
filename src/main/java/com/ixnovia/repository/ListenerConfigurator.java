/*
 * Serializable, executable configuration bean for a listener, with a settable alias.
 */
package com.ixnovia.repository;

import com.ixnovia.active.ExecutableActivity;

import java.io.Serializable;

public interface ListenerConfigurator extends ExecutableActivity, Serializable {
  void setAlias(String alias);
  String getAlias();
}
