package com.ixnovia.repository;

import java.util.List;

/**
 * Ordered list of filter factories for one document, from which filter chains are built.
 */
public interface FilterManager {
  void addFactory(FilterFactory factory);

  /**
   * Inserts at the given index; an index out of range throws IndexOutOfBoundsException.
   */
  void insertFactory(int index, FilterFactory factory) throws IndexOutOfBoundsException;

  List getFactories();

  /**
   * An unknown alias throws IllegalArgumentException; hasFactory checks first.
   */
  FilterFactory getFactory(String alias) throws IllegalArgumentException;

  boolean hasFactory(String alias);

  FilterFactory getFactory(int index) throws IndexOutOfBoundsException;

  void removeFactory(String alias) throws IllegalArgumentException;

  void removeFactory(int index) throws IndexOutOfBoundsException;

  /**
   * Creates a new input filter chain from the existing filter list.
   * @return The created filter chain.
   */
  InputFilterChain createInputChain();

  /**
   * Creates a new output filter chain from the existing filter list.
   * @return The created filter chain.
   */
  OutputFilterChain createOutputChain();

  /**
   * @return The document this is a manager for.
   */
  RepositoryDocument getDocument();
}
