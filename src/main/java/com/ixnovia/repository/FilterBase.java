package com.ixnovia.repository;

/**
 * Anything identified by an alias.
 */
public interface FilterBase {
  /**
   * @return This object alias.
   */
  String getAlias();
}
