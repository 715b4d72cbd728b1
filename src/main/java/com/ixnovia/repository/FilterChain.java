/*
 * Combines numbered document filters under one of two strategies: allow, which accepts only when
 * every filter accepts, and deny, which accepts as soon as any filter does. Filters sit in a
 * TreeMap keyed by position, so they are consulted in ascending numeric order and evaluation stops
 * at the first deciding filter. Strategies are shared instances that register themselves by name,
 * which lets setStrategy choose one from a string.
 */
package com.ixnovia.repository;

import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FilterChain extends AbstractDocumentFilter {
  private static abstract class Strategy {
    protected Strategy() {
      strategies.put(this.toString(), this);
    }
    abstract boolean isAccepted(FilterChain ch, RepositoryDocument doc);
    abstract boolean isAccepted(FilterChain ch, RepositoryHandler session, String path) throws IOException;
    abstract boolean isAccepted(FilterChain ch, DocumentLink sl, String path) throws IOException, NoSuchRoleException, NoSuchUserException;
  }

  /**
   * Logical AND: the first rejecting filter ends the loop with false, and an empty chain accepts
   * everything.
   */
  private static class AllowStrategy extends Strategy {
    @Override
    public boolean isAccepted(FilterChain ch, RepositoryDocument doc) {
      for (Iterator i = ch.getFilters().iterator(); i.hasNext(); ) {
        DocumentFilter filter = (DocumentFilter) i.next();
        if (!filter.isAccepted(doc)) {
          return false;
        }
      }
      return true;
    }
    @Override
    public boolean isAccepted(FilterChain ch, RepositoryHandler session, String path) throws IOException {
      for (Iterator i = ch.getFilters().iterator(); i.hasNext(); ) {
        DocumentFilter filter = (DocumentFilter) i.next();
        if (!filter.isAccepted(session, path)) {
          return false;
        }
      }
      return true;
    }
    /**
     * Calls each filter's own link form, so filters extending AbstractDocumentFilter each open and
     * close their own session.
     */
    @Override
    boolean isAccepted(FilterChain ch, DocumentLink sl, String path) throws IOException, NoSuchRoleException, NoSuchUserException {
      for (Iterator i = ch.getFilters().iterator(); i.hasNext(); ) {
        DocumentFilter filter = (DocumentFilter) i.next();
        if (!filter.isAccepted(sl, path)) {
          return false;
        }
      }
      return true;
    }
    @Override
    public String toString() {
      return "allow";
    }
  }

  /**
   * Logical OR: the first accepting filter returns true, and an empty chain rejects everything.
   * Example: filters answering false then true give true after two calls.
   */
  private static class DenyStrategy extends Strategy {
    @Override
    public boolean isAccepted(FilterChain ch, RepositoryDocument doc) {
      for (Iterator i = ch.getFilters().iterator(); i.hasNext(); ) {
        DocumentFilter filter = (DocumentFilter) i.next();
        if (filter.isAccepted(doc)) {
          return true;
        }
      }
      return false;
    }
    @Override
    public boolean isAccepted(FilterChain ch, RepositoryHandler session, String path) throws IOException {
      for (Iterator i = ch.getFilters().iterator(); i.hasNext(); ) {
        DocumentFilter filter = (DocumentFilter) i.next();
        if (filter.isAccepted(session, path)) {
          return true;
        }
      }
      return false;
    }
    @Override
    boolean isAccepted(FilterChain ch, DocumentLink sl, String path) throws IOException, NoSuchRoleException, NoSuchUserException {
      for (Iterator i = ch.getFilters().iterator(); i.hasNext(); ) {
        DocumentFilter filter = (DocumentFilter) i.next();
        if (filter.isAccepted(sl, path)) {
          return true;
        }
      }
      return false;
    }
    @Override
    public String toString() {
      return "deny";
    }
  }

  /**
   * Must stay declared before ALLOW and DENY: static fields initialise in textual order, and the
   * Strategy constructor writes into this map.
   */
  private static final Map strategies = new HashMap();
  public static final Strategy ALLOW = new AllowStrategy();
  public static final Strategy DENY = new DenyStrategy();

  Strategy strategy;
  /**
   * Maps Integer position to DocumentFilter; numeric ordering puts position 2 before position 10.
   */
  final TreeMap filters;

  public FilterChain() {
    super();
    strategy = ALLOW;
    filters = new TreeMap();
  }

  public boolean isAccepted(RepositoryDocument doc) {
    return strategy.isAccepted(this, doc);
  }

  @Override
  public boolean isAccepted(RepositoryHandler session, String path) throws IOException {
    return strategy.isAccepted(this, session, path);
  }

  @Override
  public boolean isAccepted(DocumentLink sl, String path) throws NoSuchRoleException, NoSuchUserException, IOException {
    return strategy.isAccepted(this, sl, path);
  }

  /**
   * Returns a fresh list in position order; changing that list does not change the chain.
   */
  public List getFilters() {
    return new ArrayList(filters.values());
  }

  /**
   * Reusing a position replaces the filter stored there.
   */
  public void setFilter(int pos, DocumentFilter filter) {
    filters.put(new Integer(pos), filter);
  }

  /**
   * A non-numeric position throws NumberFormatException, and an object that is not a
   * DocumentFilter throws ClassCastException.
   */
  public void setFilter(String aliasPosition, Object filter) {
    setFilter(Integer.valueOf(aliasPosition).intValue(), (DocumentFilter) filter);
  }

  public void setStrategy(Strategy s) {
    this.strategy = s;
  }

  /**
   * Only the registered names "allow" and "deny" are found; any other name, including null, throws
   * with the available strategies listed.
   */
  public void setStrategy(String stratName) {
    Strategy s = (Strategy) strategies.get(stratName);
    if (s == null) {
      throw new IllegalArgumentException("No such filter chain strategy: " + stratName + ". Available strategies: " + strategies.toString());
    }
    strategy = s;
  }
}
