/*
 * Builds an event's text by applying regex replacements, splits the result into lines and
 * registers the event with a log that assigns its id. prepareText resolves message text from a
 * bundle, with a visible fallback for missing keys.
 */
package com.ixnovia.active;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base event holding a text, split into lines, after applying regex replacements.
 */
public abstract class AbstractDispatchEvent implements DispatchEvent {
  private String [] lines;
  private String text;
  private String id;

  public AbstractDispatchEvent() {}
  public AbstractDispatchEvent(DispatchLog log, String text, Map replMap) {
    // Each key is compiled as a regex, and each value is used as a replaceAll replacement, so "$1"
    // refers to groups. The rules run in map iteration order, so overlapping patterns depend on
    // that order.
    Iterator it = replMap.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry e = (Map.Entry) it.next();
      Pattern p = Pattern.compile(e.getKey().toString());
      Matcher m = p.matcher(text);
      text = m.replaceAll(e.getValue().toString());
    }
    this.text = text;
    List retval = new ArrayList();
    int i;
    // Splitting on '\n' gives "a\n\nb" as ["a","","b"], while "a\nb\n" gives ["a","b"] with no
    // trailing empty line; empty text gives zero lines.
    while (text.length() != 0) {
      i = text.indexOf('\n');
      if (i < 0) {
        retval.add(text);
        break;
      }
      retval.add(text.substring(0, i));
      text = text.substring(i + 1);
    }
    lines = (String []) retval.toArray(new String[retval.size()]);
    // Registration comes last because addEvent sets the event id. With a null log the id stays
    // null.
    if (log != null) {
      log.addEvent(this);
    }
  }

  public String toString() {
    return text;
  }


  /**
   * Return id of this event.
   * @return id of this event.
   */
  public String getEventId() {
    return id;
  }

  /**
   * Set id of this event.
   * @param id id of this event.
   */
  public void setEventId(String id) {
    this.id = id;
  }

  public String [] toLines() {
    return lines;
  }

  protected static String prepareText(ResourceBundle bundle, String msgId) {
    String retval = null;
    try {
      retval = bundle.getString(msgId);
    } catch (MissingResourceException e) {}
    // A missing key yields the key wrapped in exclamation marks, so "X" becomes "!X!" instead of
    // an exception.
    if (retval == null) {
      retval = "!" + msgId + "!";
    }
    return retval;
  }
}
