/*
 * Builds input and output filters for a given chain and carries an alias, a settable manager, a
 * configurator and activities.
 */
package com.ixnovia.repository;

import com.ixnovia.active.ExecutableActivity;

public interface FilterFactory {
  InputFilter createInputFilter(InputFilterChain chain);
  OutputFilter createOutputFilter(OutputFilterChain chain);
  String getAlias();
  FilterManager getManager();
  void setManager(FilterManager manager);
  FilterConfigurator getConfigurator();
  ExecutableActivity[] getActivities();
}
