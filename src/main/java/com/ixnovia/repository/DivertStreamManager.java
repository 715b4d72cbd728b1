/*
 * Accepts extra output streams and stream listeners to attach to a write.
 */
package com.ixnovia.repository;

import java.io.OutputStream;

public interface DivertStreamManager {
  void addDivertStream(OutputStream out);

  void addStreamListener(StreamListener stream);
}
