/*
 * Unmarshalls the whole wrapped stream once, in the constructor, then serves the bytes of the
 * result's toString, encoded with the platform default charset, through read.
 */
package com.ixnovia.marshalling;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream wrapper for the UnmarshallFactory.
 */
public class UnmarshallingInputStream extends InputStream{
  private final ByteArrayInputStream bis;
  public UnmarshallingInputStream(InputStream is)throws MarshallingException{
    Object obj = UnmarshallFactory.newInstance().unmarshall(is);
    bis = new ByteArrayInputStream(obj.toString().getBytes());
  }

  public int read() throws IOException {
    return bis.read();
  }
}
