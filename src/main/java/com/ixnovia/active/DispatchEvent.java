package com.ixnovia.active;

import java.io.Serializable;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Describes a single process step. Objects implementing this interface may be used
 * to describe result of the request upon an active object. If this object was dispatched
 * to a number of registered listeners, every listener might have returned a DispatchEvent object.
 * Event describes what has happened during execution of one processing step inside of an object
 * (a listener). It may include such info like a processing step and it's results.
 * The event must be serializable.
 */
public interface DispatchEvent extends Serializable {

  /**
   * Possible severities.
   */
   public static class Severity {
     private String name;

     /**
      * The private constructor limits severities to the three constants below, so comparing them
      * with == is valid.
      */
     private Severity(String n) {
       name = n;
     }

     public String toString() {
       // Resolves the display name from the messages bundle for the default locale each call; a
       // missing key throws MissingResourceException.
       return ResourceBundle.getBundle("com.ixnovia.active.messages").getString(name);
     }

     public String toString(Locale l) {
       // Same as toString but for the given locale.
       return ResourceBundle.getBundle("com.ixnovia.active.messages", l).getString(name);
     }

     public static final Severity ERROR   = new Severity("ERROR");
     public static final Severity WARNING = new Severity("WARNING");
     public static final Severity INFO    = new Severity("INFO");
   }
  /**
   * Returns message ID of this event.
   * @return message ID of this event.
   */
  public String getEventId();

  /**
   * Sets id of this message.
   * @param id id of this message.
   */
  public void setEventId(String id);


  /**
   * Returns event as an array of lines.
   * @return event as an array of lines.
   */
  public String [] toLines();

  /**
   * Returns severity of the event.
   * @return severity of the event.
   */
  public Severity getSeverity();
}
