package com.ixnovia.active;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

/**
 * Encapsulates <code>ResourceBundle</code> and a log of events.
 * The class is used to encapsulate a bundle and a list of events together
 * with a method to filter them according to severity.
 */
public class DispatchLog implements Serializable {
  /* List of events. */
  private List events = new ArrayList();

  /**
   * Constructor takes parameters to be used.
   * @param b ResourceBundle.
   * @param prefix prefix of states bundle.
   */
  public DispatchLog(ResourceBundle b, String prefix) {
    // The bundle is transient, so after deserialization getBundle returns null while the prefix
    // and events survive.
    bundle = b;
    this.prefix = prefix;
  }

  /**
   * Returns a new array of all events.
   * @return an array of all events.
   */
  public DispatchEvent [] getEvents() {
    return (DispatchEvent []) events.toArray(new DispatchEvent[events.size()]);
  }

  /**
   * Returns an array of all events matching specified severity.
   * Method creates a new array of events.
   * @return an array of all events matching specified severity.
   * @param severity severity of events to be included in the array.
   */
  public DispatchEvent [] getEvents(DispatchEvent.Severity severity) {
    List evl = new ArrayList();

    Iterator it = events.iterator();
    DispatchEvent e;
    while (it.hasNext()) {
      // Severity is compared by identity, which holds because only the fixed Severity constants
      // exist.
      if (((e = (DispatchEvent) it.next()).getSeverity() == severity)) {
        evl.add(e);
      }
    }
    return (DispatchEvent []) evl.toArray(new DispatchEvent[evl.size()]);
  }

  /**
   * Adds an event to the log.
   * @param e event to be added.
   */
  public void addEvent(DispatchEvent e) {
    events.add(e);
    // The id is the one-based position in the log: the third event added gets id "3". Events are
    // never removed, so ids stay unique within one log.
    String id = "" + events.size();
    e.setEventId(id);
  }
  //****************************************************************************
  // Fields
  //****************************************************************************
  /* ResourceBundle. */
  private transient ResourceBundle bundle;

  /**
   * Returns resource bundle.
   * @return resource bundle.
   */
  public ResourceBundle getBundle() {
    return bundle;
  }

  /* State bundle prefix. */
  private String prefix;

  /**
   * Returns the prefix of states bundle.
   * @return the prefix of states bundle.
   */
  public String getStatesBundlePrefix() {
    return prefix;
  }
}
