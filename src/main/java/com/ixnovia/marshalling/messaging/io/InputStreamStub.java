/*
 * Gives a client a java.io.InputStream whose operations run on a remote InputStreamProxy. Each
 * stream method first calls Delegate.checkConnection, which on first use builds a proxy for the
 * remote InputStream interface from the URI and starts its call session; the call is then
 * forwarded, and returned byte arrays are copied into the caller's buffer. Only the URI survives
 * Java serialization or XML marshalling, so a copy rebuilt elsewhere reconnects lazily on its
 * first stream call. The CallSession methods forward to the same remote proxy and need a prior
 * stream call, since the proxy exists only after checkConnection.
 */
package com.ixnovia.marshalling.messaging.io;

import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.Marshalled;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.messaging.CallSession;
import com.ixnovia.marshalling.messaging.RemoteCallFactory;
import com.ixnovia.marshalling.messaging.Sender;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Remote method invocation version of InputStream: client side stub reading from a remote InputStreamProxy.
 */
public class InputStreamStub extends java.io.InputStream implements Serializable, Marshalled, CallSession {
	/**
	 * Reads fields in the order writeObject wrote them; the new Delegate has no remote proxy yet,
	 * so the connection reopens on first use.
	 */
	private void readObject( ObjectInputStream ois ) throws ClassNotFoundException, IOException {
		ois.defaultReadObject();
		URI uri = ( URI ) ois.readObject();
		delegate = new Delegate( uri );
	}

	/**
	 * Only the URI is written because the delegate, with its live connection, is transient.
	 */
	private void writeObject( ObjectOutputStream oos ) throws IOException {
		oos.defaultWriteObject();
		oos.writeObject( delegate.uri );
	}

	/**
	 * Holds the URI and, once connected, the remote proxy; every method goes through it.
	 */
	private transient Delegate delegate;

	public InputStreamStub( URI uri ) throws IOException, SocketException {
		delegate = new Delegate( uri );
	}

	public InputStreamStub( String uri ) throws IOException, SocketException, URISyntaxException {
		delegate = new Delegate( uri );
	}

	public URI getURI() {
		return delegate.uri;
	}

	/**
	 * @param b
	 * @return
	 * @throws IOException 
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read( byte[] b ) throws IOException {
		delegate.checkConnection();
		// The whole buffer length is requested, but the proxy caps replies at 8192 bytes, so a
		// 20000-byte buffer may be filled only partly and callers must loop.
		ByteArrayObject bao = delegate.stub.read( b.length );
		// A null reply is the proxy's end-of-stream signal, mapped to -1 as java.io.InputStream
		// requires.
		if( bao == null )
			return -1;
		byte[] array = bao.getBytes();
		// A reply longer than the request would overflow the caller's buffer, so it is rejected.
		if( array.length > b.length )
			throw new IOException( "received more bytes than requested" );
		System.arraycopy( array, 0, b, 0, array.length );
		return array.length;
	}

	/**
	 * @param b
	 * @param off
	 * @param len
	 * @return
	 * @throws IOException 
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	@Override
	public int read( byte[] b, int off, int len ) throws IOException {
		delegate.checkConnection();
		// len bytes are requested and copied into b from off; off plus the returned count must fit
		// in b or System.arraycopy throws IndexOutOfBoundsException.
		ByteArrayObject bao = delegate.stub.read( len );
		if( bao == null )
			return -1;
		byte[] array = bao.getBytes();
		if( array.length > len )
			throw new IOException( "received more bytes than requested" );
		System.arraycopy( array, 0, b, off, array.length );
		return array.length;
	}

	/**
	 * @param n
	 * @return
	 * @throws IOException 
	 * @see java.io.InputStream#skip(long)
	 */
	@Override
	public long skip( long n ) throws IOException {
		delegate.checkConnection();
		return delegate.stub.skip( n );
	}

	/**
	 * @return
	 * @throws IOException 
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available() throws IOException {
		delegate.checkConnection();
		return delegate.stub.available();
	}

	/**
	 * @throws IOException 
	 * @see java.io.InputStream#close()
	 */
	@Override
	public void close() throws IOException {
		// Close first ensures a session, then closes the remote stream, and stops the session last
		// because the close call travels over it.
		delegate.checkConnection();
		delegate.stub.close();
		( ( CallSession ) delegate.stub ).stopCallSession();
	}

	/**
	 * @param readlimit
	 * @see java.io.InputStream#mark(int)
	 */
	@Override
	public synchronized void mark( int readlimit ) {
		// checkConnection reports failure as IllegalStateException, which fits here since mark
		// cannot throw IOException.
		delegate.checkConnection();
		delegate.stub.mark( readlimit );
	}

	/**
	 * @throws IOException 
	 * @see java.io.InputStream#reset()
	 */
	@Override
	public synchronized void reset() throws IOException {
		delegate.checkConnection();
		delegate.stub.reset();
	}

	/**
	 * @return
	 * @see java.io.InputStream#markSupported()
	 */
	@Override
	public boolean markSupported() {
		delegate.checkConnection();
		// The answer reflects the remote stream, not this stub.
		return delegate.stub.markSupported();
	}

	/**
	 * @return
	 * @throws IOException 
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read() throws IOException {
		delegate.checkConnection();
		// Fetches one byte per remote call, with -1 passed through at end of stream.
		return delegate.stub.read();
	}

	/**
	 * Inherits marshalling and rendering from AbstractMarshalledObject; the outer stub forwards
	 * its Marshalled methods here.
	 */
	static class Delegate extends AbstractMarshalledObject {
		/**
		 * Null until checkConnection first runs, and null again after deserialization.
		 */
		private InputStream stub;
		private final URI   uri;

		public Delegate( URI uri ) {
			this.uri = uri;
		}

		public Delegate( String uri ) throws URISyntaxException {
			this.uri = new URI( uri );
		}

		// lazily creates the remote proxy and opens its call session on first use
		private void checkConnection() {
			try {
				if( stub == null ) {
					// The factory's proxy is cast to CallSession, so it must implement that
					// interface besides InputStream.
					stub = ( InputStream ) RemoteCallFactory.newInstance().newProxy( InputStream.class, uri );
					( ( CallSession ) stub ).startCallSession();
				}
			} catch( IOException e ) {
				Log.err( e );
				// The IOException becomes unchecked because callers such as mark and markSupported
				// cannot throw IOException.
				throw new IllegalStateException( e.getMessage() );
			}
		}

		@Override
		protected void marshallContent( Element parent, InstanceTable table ) throws MarshallingException {
			// The URI string is the only marshalled content; the factory receives it back as
			// args[0].
			parent.appendChild( MarshallingUtils.newStringObject( uri.toString() ).marshall( parent.getOwnerDocument(), table ) );
		}

		/**
		 * @return 
		 * @see com.ixnovia.marshalling.Marshalled#getObjectFactoryClass()
		 */
		public Class getObjectFactoryClass() {
			return Factory.class;
		}

		public static class Factory extends AbstractObjectFactory {
			/**
			 * @param className
			 * @param args
			 * @return
			 * @throws MarshallingException 
			 * @see com.ixnovia.marshalling.ObjectFactory#newObject(java.lang.String, java.lang.Object[])
			 */
			public Object newObject( String className, Object[] args ) throws MarshallingException {
				try {
					// Any failure to rebuild the stub, including a malformed URI, is wrapped in
					// MarshallingException.
					return new InputStreamStub( args[0].toString() );
				} catch( Exception e ) {
					throw new MarshallingException( e );
				}
			}

			/**
			 * @return
			 * @see com.ixnovia.marshalling.ObjectFactory#getDefaultClass()
			 */
			public String getDefaultClass() {
				return InputStreamStub.class.getName();
			}
		}
	}

	/**
	 * 
	 * @param doc
	 * @param table
	 * @return
	 * @throws MarshallingException 
	 * @see com.ixnovia.marshalling.Marshalled#marshall(org.w3c.dom.Document, com.ixnovia.marshalling.InstanceTable)
	 */
	public Element marshall( Document doc, InstanceTable table ) throws MarshallingException {
		// Marshalling goes through the delegate, whose content is the URI alone.
		return delegate.marshall( doc, table );
	}

	/**
	 * 
	 * @param writer
	 * @throws IOException 
	 * @see com.ixnovia.marshalling.Marshalled#render(java.io.Writer)
	 */
	public void render( Writer writer ) throws IOException {
		delegate.render( writer );
	}

	/**
	 * 
	 * @return
	 * @see com.ixnovia.marshalling.Marshalled#getObjectFactoryClass()
	 */
	public Class getObjectFactoryClass() {
		return delegate.getObjectFactoryClass();
	}

	/**
	 * 
	 * @param on
	 * @throws MarshallingException 
	 * @see com.ixnovia.marshalling.Marshalled#setLiteMarshalling(boolean)
	 */
	public void setLiteMarshalling( boolean on ) throws MarshallingException {
		delegate.setLiteMarshalling( on );
	}

	/**
	 * 
	 * @return
	 * @see com.ixnovia.marshalling.Marshalled#isLiteMarshallingSet()
	 */
	public boolean isLiteMarshallingSet() {
		return delegate.isLiteMarshallingSet();
	}

	/**
	 * 
	 * @return
	 * @see com.ixnovia.marshalling.Marshalled#getDivertHandlerClass()
	 */
	public String getDivertHandlerClass() {
		return delegate.getDivertHandlerClass();
	}

	/**
	 * @param methodName
	 * @param arguments
	 * @return
	 * @throws Throwable 
	 * @see com.ixnovia.marshalling.messaging.CallSession#invoke(java.lang.String, java.lang.Object[])
	 */
	public Object invoke( String methodName, Object[] arguments ) throws Throwable {
		// Uses the remote proxy directly without checkConnection, so a stream method must run
		// first or the proxy is still null.
		return ( ( CallSession ) delegate.stub ).invoke( methodName, arguments );
	}

	/**
	 * @throws IOException 
	 * @see com.ixnovia.marshalling.messaging.CallSession#startCallSession()
	 */
	public void startCallSession() throws IOException {
		( ( CallSession ) delegate.stub ).startCallSession();
	}

	/**
	 * @throws IOException 
	 * @see com.ixnovia.marshalling.messaging.CallSession#stopCallSession()
	 */
	public void stopCallSession() throws IOException {
		( ( CallSession ) delegate.stub ).stopCallSession();
	}

	/**
	 * @return 
	 * @see com.ixnovia.marshalling.messaging.CallSession#getSender()
	 */
	public Sender getSender() {
		// Like invoke, this needs a prior stream call so that the remote proxy exists.
		return ( ( CallSession ) delegate.stub ).getSender();
	}

	/**
	 * @return 
	 * @see com.ixnovia.marshalling.messaging.CallSession#getCallSessionStatus()
	 */
	public int getCallSessionStatus() {
		// Reports the status of the remote proxy's session, which exists only after a stream call.
		return ( ( CallSession ) delegate.stub ).getCallSessionStatus();
	}
}
