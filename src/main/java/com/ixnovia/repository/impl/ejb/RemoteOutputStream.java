package com.ixnovia.repository.impl.ejb;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;

import javax.ejb.Handle;

/**
 * an OutputStream running in a EJB based document manager
 *
 * This class is used by the repository handler proxy
 * to write to the document an return an OutputStream to the client manager.
 * the client manager will write some data to this (remote) output stream
 * and the data will be read by the proxy handler that will transmit it to the
 * document (hosted by the repository handler proxy)
 */

public class RemoteOutputStream extends OutputStream implements Serializable{

  /**
   * The byte stream is transient; its content travels in buffer and is rebuilt in readObject.
   */
  private transient ByteArrayOutputStream os;
  private Handle repHandle;
  private byte[] buffer;//for serialization of buffered content
  private DocumentSessionMemento memento;
  private RepositoryDocumentStub doc;
  /** Whether flushStream adds the bytes to the document's content instead of replacing it. */
  boolean append;


  public RemoteOutputStream(Handle repHandle,DocumentSessionMemento memento) {
    this.repHandle = repHandle;
    this.os = new ByteArrayOutputStream();
    this.memento=memento;
  }

  private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
    s.defaultReadObject();
    // Restores the local stream after deserialization and refills it with the bytes captured by
    // writeObject.
    this.os=new ByteArrayOutputStream();
    os.write(buffer);
  }

  private void writeObject(ObjectOutputStream s) throws IOException {
    // Captures the bytes written so far before default serialization, since the stream itself is
    // not serialized.
    buffer=os.toByteArray();
    s.defaultWriteObject();
  }

  /**
   * On close, the buffered bytes go to the server-side document through the proxy, and then the
   * document's modification date is refreshed.
   */
  public void close() throws IOException{
    os.close();
    //it is important to close the streams held by the document held db-side before
    //accessing them from the webapp...transfer bytearray stream to document
    RepositoryProxy rep = (RepositoryProxy) repHandle.getEJBObject();
    // The whole stream object is passed, so the proxy receives the buffered bytes through
    // serialization.
    rep.flushStream(memento,this);
    //force reload of modification date
    assert doc!=null : "Document reference in remote output stream not set";
    // setDocument must be called before close; otherwise the assertion fails, or with assertions
    // off a NullPointerException follows.
    doc.modDate=new Date();
  }

  public void write(int b) throws IOException{
    os.write(b);
  }

  public void write(byte[] b) throws IOException{
    os.write(b);
  }

  public void write(byte[] b,int off,int len) throws IOException{
    os.write(b,off,len);
  }

  public void flush() throws IOException{
    os.flush();
  }
  
  public byte[] toByteArray(){
    return os.toByteArray();
  }

  //needed to force updating the mod date of the document
  public void setDocument(RepositoryDocumentStub repositoryDocumentStub) {
    doc=repositoryDocumentStub;
  }
}
