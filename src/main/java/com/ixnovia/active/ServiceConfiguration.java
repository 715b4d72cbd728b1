package com.ixnovia.active;

import java.io.Serializable;

/**
 * This class is used to store Service state and configuration information.
 */

public interface ServiceConfiguration extends ExecutableActivity, Serializable {
 
  /**
   * Returns service class name for this service.
   * @return service class name for this service.
   */
  public String getServiceClass();

  /**
   * Sets service class name for this service.
   * @param arg Service class for this service.
   */
  public void setServiceClass(String arg);

  /**
   * Flag determining if the service should be started on container initalization.
   * @return flag determining if the service should be started on container initalization.
   */
  public boolean getAutostart();

  /**
   * Set flag determining if the service should be started on container initalization.
   * @param arg flag determining if the service should be started on container initalization.
   */
  public void setAutostart(boolean arg);

  /**
   * If set to true, this service is propagated to links.
   * @return if set to true, will propagate this service to links.
   */
  public boolean getPropagatedToLink();

  /**
   * Sets whether this service is propagated to links.
   * @param arg true to propagate this service to links.
   * @see #getPropagatedToLink()
   */
  public void setPropagatedToLink(boolean arg);

  /**
   * Sets alias.
   * @param alias new alias.
   */
  public void setAlias(String alias);


  /**
   * Returns service alias for this service configuration.
   * @return service alias for this service configuration.
   */
  public String getAlias();
}
