/*
 * Broadcasts document retrieval events to registered listeners through one shared instance.
 * Package code calls fireOnGetDocument with a fetched document, and nothing is delivered unless
 * setOn has been called since the last setOff. Listeners are notified in the order they were
 * added.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;

import java.util.ArrayList;
import java.util.List;

public class DocumentRequestMonitor {
  private static final DocumentRequestMonitor instance = new DocumentRequestMonitor();
  private final List listeners = new ArrayList();
  private boolean on = false;

  // singleton
  private DocumentRequestMonitor() {}
  public static DocumentRequestMonitor getInstance() { return instance; }

  /**
   * Returns at once while off; when on, it holds the list's lock while calling each listener.
   */
  void fireOnGetDocument(RepositoryDocument doc) {
    if(!on) {
      return;
    }
    
    synchronized(listeners) {
      for(int i=0; i<listeners.size(); i++) {
        DocumentRequestMonitorListener listener = (DocumentRequestMonitorListener)(listeners.get(i));
        listener.onGetDocument(doc);
      }
    }
  }

  public void addListener(DocumentRequestMonitorListener l) { listeners.add(l); }
  public void removeListener(DocumentRequestMonitorListener l) { listeners.remove(l); }
  
  public boolean isOn() { return on; }
  public void setOn() { on = true; }
  public void setOff() { on = false; }  
}
