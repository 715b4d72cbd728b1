package com.ixnovia.repository;

import java.util.List;

/**
 * Common view of an input or output filter chain.
 */
public interface FilterChainBase {
  /**
   * @return The list of filters present in this filter chain.
   */
  List getFilters();

  /**
   * @return The FilterManager object this chain created from.
   */
  FilterManager getManager();
}
