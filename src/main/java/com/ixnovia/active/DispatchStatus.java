package com.ixnovia.active;

import java.io.Serializable;
import java.util.ResourceBundle;

/**
 * Used as return type by active objects. Holds reference to a log of events and object
 * that is result of a request upon an object.
 */
public class DispatchStatus implements Serializable {

  private boolean dispatched;
  private Object result;
  private DispatchLog log;

  /**
   * Creates a new Status with a new log.
   * @param b ResourceBundle.
   * @param prefix prefix of states bundle.
   */
  public DispatchStatus(ResourceBundle b, String prefix) {
    // Each status built this way owns a fresh, empty log.
    log = new DispatchLog(b, prefix);
  }

  /**
   * Creates a new Status with the given log.
   * @param l log.
   */
  public DispatchStatus(DispatchLog l) {
    // Statuses built from the same log share its events.
    log = l;
  }

  /**
   * Sets dispatched state to true.
   */
  public void setDispatched() {
    // There is no way to reset the flag; once set it stays true.
    dispatched = true;
  }

  /**
   * Returns true if the active object has dispatched this object.
   * @return true if the active object has dispatched this object.
   */
  public boolean isDispatched() {
    return dispatched;
  }

  /**
   * Returns result object of the dispatch. The object is not mandatory, and if not present
   * {@code result} will be null.
   * @return result object.
   */
  public Object getResult() {
    return result;
  }

  /**
   * Sets result object of the dispatch.
   * @param result result object.
   */
  public void setResult(Object result) {
    this.result = result;
  }


  /**
   * Returns the log.
   * @return the log.
   */
  public DispatchLog getLog() {
    return log;
  }
}
