/*
 * Collects written bytes in memory and, on flush, unmarshalls them as one object and writes that
 * object's text form to the wrapped stream, using render for Marshalled results and toString
 * otherwise.
 */
package com.ixnovia.marshalling;

import com.ixnovia.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class UnmarshallingOutputStream extends OutputStream {
  private ByteArrayOutputStream bos;
  private final OutputStream os;
  private final String encoding;

  public UnmarshallingOutputStream(OutputStream os) {
    bos = new ByteArrayOutputStream();
    this.os = os;
    // A null encoding makes flush build its writer with the platform default charset.
    encoding = null;
  }

  public UnmarshallingOutputStream(OutputStream os, String encoding) {
    bos = new ByteArrayOutputStream();
    this.os = os;
    this.encoding = encoding;
  }

  public void write(int b) throws IOException {
    bos.write(b);
  }

  public void write(byte[] b) throws IOException {
    bos.write(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    bos.write(b, off, len);
  }

  public void flush() throws IOException {
    bos.flush();
    ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
    Object obj;
    Writer writer;
    try {
      obj = UnmarshallFactory.newInstance().unmarshall(bis);
      if(encoding == null)writer = new OutputStreamWriter(os);
      else writer = new OutputStreamWriter(os, encoding);
      if(obj instanceof Marshalled){
        ((Marshalled)obj).render(writer);
      } else writer.write(obj.toString());
      writer.flush();
      // The buffer is replaced only after a successful write, so a failed unmarshall leaves the
      // bytes buffered and surfaces as IOException.
      bos = new ByteArrayOutputStream();
    } catch (MarshallingException e) {
      Log.err(e);
      throw new IOException(e.getMessage());
    }
  }

  public void close() throws IOException {
    try {
      // Skipping flush on an empty buffer avoids unmarshalling empty input; the finally block
      // closes the wrapped stream even if that flush throws.
      if (bos.size() > 0) flush();
    } finally {
      bos.close();
      os.close();
    }
  }
}
