/*
 * A singleton that, when created, registers itself on the stream, document and document-request
 * monitors and turns each reported event into a progress update on an optional TimeMeter. An input
 * or output filter gets a Stat when it opens. The Stat is kept in runningFilters under that
 * filter, counted on reads and removed on close. Remove and access events build a short-lived Stat
 * only to form the document path. Every callback first calls checkInterrupted, so a monitored I/O
 * call on an interrupted thread, such as an attached thread after setInterrupted, ends with an
 * InterruptedSignal. A thread stays on the list until it calls detach.
 */
package com.ixnovia.repository.commander;

import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.impl.DocumentMonitor;
import com.ixnovia.repository.impl.DocumentMonitorListener;
import com.ixnovia.repository.impl.DocumentRequestMonitor;
import com.ixnovia.repository.impl.DocumentRequestMonitorListener;
import com.ixnovia.repository.impl.InputStreamMonitorListener;
import com.ixnovia.repository.impl.OutputStreamMonitorListener;
import com.ixnovia.repository.impl.StreamMonitor;
import com.ixnovia.repository.impl.StreamMonitorInputFilter;
import com.ixnovia.repository.impl.StreamMonitorOutputFilter;
import com.ixnovia.repository.util.RepositoryUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MonitorController
implements InputStreamMonitorListener, OutputStreamMonitorListener, DocumentMonitorListener, DocumentRequestMonitorListener {
/**
 * Created eagerly when the class initializes, so the listeners are registered the first time any
 * caller touches MonitorController.
 */
private static final MonitorController instance = new MonitorController();

/**
 * Threads that setInterrupted will interrupt. attach and detach lock on this list itself.
 */
private final List cancellableThreads = new ArrayList();

/**
 * Attaching the same thread twice adds it twice, and one detach removes only one of those entries.
 */
public void attach() {
  synchronized (cancellableThreads) {
    cancellableThreads.add(Thread.currentThread());
  }
}

public void detach() {
  synchronized (cancellableThreads) {
    cancellableThreads.remove(Thread.currentThread());
  }
}

/**
 * fraction runs from 0 to 1 and activity is 0 for opening, reading and accessing, and 1 for
 * writing and deleting.
 */
public static interface TimeMeter {
  void updateMeter(String state, float fraction, int activity);
}

/**
 * May stay null; every callback checks it before reporting.
 */
private TimeMeter tm;

private MonitorController() {
  // The casts choose between the overloaded addListener methods, because this class implements
  // both stream listener interfaces.
  StreamMonitor.getInstance().addListener((InputStreamMonitorListener) this);
  StreamMonitor.getInstance().addListener((OutputStreamMonitorListener) this);
  DocumentMonitor.getInstance().addListener(this);
  DocumentRequestMonitor.getInstance().addListener(this);
}

public static MonitorController getInstance() {
  return instance;
}

public void setTimeMeter(TimeMeter tm) {
  this.tm = tm;
}

/**
 * Maps each open filter to its Stat from onOpen until onClose. The synchronized wrapper lets
 * stream threads update it concurrently.
 */
private final Map runningFilters = Collections.synchronizedMap(new HashMap());

/**
 * isInterrupted does not clear the flag, so every later callback on the same thread throws again
 * until the flag is cleared.
 */
private synchronized void checkInterrupted() {
  if (Thread.currentThread().isInterrupted()) {
    throw new InterruptedSignal();
  }
}

/**
 * Interrupts each attached thread but leaves them attached. Each thread stops only at its next
 * monitored callback.
 */
public synchronized void setInterrupted() {
  for (int i = 0; i < cancellableThreads.size(); i++) {
    Thread thread = (Thread) cancellableThreads.get(i);
    thread.interrupt();
  }
}

public void onOpen(StreamMonitorInputFilter filter) {
  checkInterrupted();
  RepositoryDocument d = filter.getChain().getManager().getDocument();
  // The total is the document size at open time, and it is the denominator for the read fraction.
  Stat s = new Stat(d.getSize(), Stat.READING, d);
  runningFilters.put(filter, s);
  if (tm != null) {
    tm.updateMeter("Opening  " + d.getPath(), 0, 0);
  }
}

public void onOpen(StreamMonitorOutputFilter filter) {
  checkInterrupted();
  RepositoryDocument d = filter.getChain().getManager().getDocument();
  Stat s = new Stat(d.getSize(), Stat.WRITING, d);
  runningFilters.put(filter, s);
  if (tm != null) {
    tm.updateMeter("Opening  " + d.getPath(), 0, 1);
  }
}

/**
 * A negative b marks end of stream, so nothing is counted. This relies on onOpen having stored a
 * Stat for the filter.
 */
public void onRead(StreamMonitorInputFilter filter, int b) {
  checkInterrupted();
  if (b >= 0) {
    Stat s = (Stat) runningFilters.get(filter);
    s.transferred++;
    if (tm != null) {
      tm.updateMeter(s.getPath(), (float) s.getTransferred() / (float) s.getTotal(), 0);
    }
  }
}

/**
 * For example, with a total of 2048, reads of 1024 and then 512 report 0.5 and then 0.75. If the
 * total is 0, the float division gives NaN or Infinity.
 */
public void onRead(StreamMonitorInputFilter filter, byte[] buf, int read) {
  checkInterrupted();
  if (read >= 0) {
    Stat s = (Stat) runningFilters.get(filter);
    s.transferred += (long) read;
    if (tm != null) {
      tm.updateMeter(s.getPath(), (float) s.getTransferred() / (float) s.getTotal(), 0);
    }
  }
}

public void onClose(StreamMonitorInputFilter filter) {
  checkInterrupted();
  Stat s = (Stat) runningFilters.get(filter);
  // Removing the entry here ends tracking; the meter then shows completion with fraction 1.
  runningFilters.remove(filter);
  if (tm != null) {
    tm.updateMeter("Closing " + s.getPath(), 1, 0);
  }
}

/**
 * Writes are not counted, because transferred stays 0 for WRITING, so each write reports fraction
 * 1.
 */
public void onWrite(StreamMonitorOutputFilter filter, int b) {
  checkInterrupted();
  Stat s = (Stat) runningFilters.get(filter);
  if (tm != null) {
    tm.updateMeter(s.getPath(), 1, 1);
  }
}

public void onWrite(StreamMonitorOutputFilter filter, byte[] buf) {
  checkInterrupted();
  if (buf != null) {
    Stat s = (Stat) runningFilters.get(filter);
    if (tm != null) {
      tm.updateMeter(s.getPath(), 1, 1);
    }
  }
}

public void onWrite(StreamMonitorOutputFilter filter, byte[] buf, int offs, int len) {
  checkInterrupted();
  Stat s = (Stat) runningFilters.get(filter);
  if (tm != null) {
    tm.updateMeter(s.getPath(), 1, 1);
  }
}

/**
 * A flush only gives the caller a chance to be interrupted.
 */
public void onFlush(StreamMonitorOutputFilter filter) {
  checkInterrupted();
}

public void onClose(StreamMonitorOutputFilter filter) {
  checkInterrupted();
  Stat s = (Stat) runningFilters.get(filter);
  runningFilters.remove(filter);
  if (tm != null) {
    tm.updateMeter("Closing " + s.getPath(), 1, 1);
  }
}

public void beforeDocumentRemoved(RepositoryDocument doc) {
  checkInterrupted();
  // This Stat is never stored; it only carries the path for the meter text.
  Stat s = new Stat(1, Stat.REMOVING, doc);
  if (tm != null) {
    tm.updateMeter("Deleting " + s.getPath(), 0, 1);
  }
}

public void afterDocumentRemoved(RepositoryFolder parent, String removedDocName) {
  checkInterrupted();
  // The document is gone now, so the path is rebuilt from the parent folder and the removed name.
  Stat s = new Stat(1, Stat.REMOVING, parent, removedDocName);
  s.transferred = 1;
  if (tm != null) {
    tm.updateMeter("Deleting " + s.getPath(), 1, 1);
  }
}

public void onDocumentAdded(RepositoryDocument doc) {
  checkInterrupted();
}

public void onGetDocument(RepositoryDocument doc) {
  checkInterrupted();
  // As with removal, the Stat only supplies the path; the meter reports activity 0 for access.
  Stat s = new Stat(1, Stat.REMOVING, doc);
  if (tm != null) {
    tm.updateMeter("Accessing " + s.getPath(), 0, 0);
  }
}

/**
 * Extends Error so it passes through callers' catch (Exception) blocks. The private constructor
 * means only MonitorController throws it.
 */
public static final class InterruptedSignal extends Error { // used similar to ThreadDeath
  private InterruptedSignal() {
  }
}

public static class Stat {
  public static short READING = 1;
  public static short WRITING = 2;
  public static short ADDING = 3;
  public static short REMOVING = 4;
  private final long total;
  private final short activity;
  private final String docPath;
  /**
   * Updated directly by the enclosing class's read callbacks and afterDocumentRemoved; there is no
   * setter.
   */
  private long transferred;

  public Stat(long total, short mode, RepositoryDocument doc) {
    this.total = total;
    this.activity = mode;
    this.docPath = doc.getPath();
  }


  public Stat(long total, short mode, RepositoryFolder parent, String docName) {
    this.total = total;
    this.activity = mode;
    // For a removed document, the path is joined from the parent folder's path and the document
    // name.
    this.docPath = RepositoryUtils.concatPaths(parent.getPath(), docName);
  }

  public long getTotal() {
    return total;
  }

  public long getTransferred() {
    return transferred;
  }

  public short getActivity() {
    return activity;
  }

  public String getPath() {
    return docPath;
  }
}
}
