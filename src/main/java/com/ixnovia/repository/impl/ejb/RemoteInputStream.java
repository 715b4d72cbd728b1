package com.ixnovia.repository.impl.ejb;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * an InputStream returned by a EJB based document manager
 *
 * The repository handler proxy reads the whole document content and returns it
 * in this stream; the client manager then reads the content locally.
 */

public class RemoteInputStream extends InputStream implements Serializable {

  /**
   * The byte stream is transient; the content travels in content and the stream is rebuilt in readObject.
   */
  private transient ByteArrayInputStream is;
  /**
   * The whole content travels in the serialized form and is held in memory.
   */
  private byte[] content;

  public RemoteInputStream(byte[] content) {
    this.content = content;
    this.is = new ByteArrayInputStream(content);
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // The read position is not serialized, so after deserialization reading starts again at byte
    // 0.
    this.is = new ByteArrayInputStream(content);
  }

  public int read() throws IOException {
    return is.read();
  }

  public int read(byte[] b, int off, int len) throws IOException {
    return is.read(b, off, len);
  }

  public long skip(long n) throws IOException {
    return is.skip(n);
  }

  public int available() throws IOException {
    return is.available();
  }

  public void close() throws IOException {
    // Closing a ByteArrayInputStream has no effect; reads still work after close.
    is.close();
  }
}
