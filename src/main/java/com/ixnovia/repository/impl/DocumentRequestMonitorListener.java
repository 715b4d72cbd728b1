/*
 * Callback told about each document the monitor reports as fetched.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.repository.RepositoryDocument;

public interface DocumentRequestMonitorListener {
  public void onGetDocument(RepositoryDocument document);
}
