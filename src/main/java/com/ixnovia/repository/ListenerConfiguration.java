/*
 * Bean-style settings for one session listener: class name, configuration bean, alias, position
 * index, and whether it is kept when a document link is created.
 */
package com.ixnovia.repository;

public interface ListenerConfiguration {
  public String getListenerClass();

  public void setListenerClass(String listenerClass);

  public ListenerConfigurator getConfigBean();

  public void setConfigBean(ListenerConfigurator configBean);

  public String getAlias();

  public void setAlias(String alias);

  public int getIndex();

  public void setIndex(int pos);

  public boolean getPropagatedToLink();

  public void setPropagatedToLink(boolean propagated);
}
