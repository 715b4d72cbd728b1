/*
 * Gives a client a java.io.OutputStream whose writes run on a remote OutputStreamProxy. Each
 * stream method first calls Delegate.checkConnection, which on first use builds a proxy for the
 * remote OutputStream interface from the URI and starts its call session; bytes are then wrapped
 * in a ByteArrayObject and sent. Only the URI survives Java serialization or XML marshalling, so a
 * rebuilt copy reconnects on its first stream call. The CallSession methods forward to the same
 * remote proxy and need a prior stream call to have created it.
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
 * Remote method invocation version of OutputStream: client side stub writing to a remote OutputStreamProxy.
 */
public class OutputStreamStub extends java.io.OutputStream implements Serializable, Marshalled, CallSession {
	/**
	 * Reads back the URI written by writeObject; the fresh Delegate has no remote proxy, so the
	 * connection reopens lazily.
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

	public OutputStreamStub( URI uri ) throws IOException, SocketException {
		delegate = new Delegate( uri );
	}

	public OutputStreamStub( String uri ) throws IOException, SocketException, URISyntaxException {
		delegate = new Delegate( uri );
	}

	public URI getURI() {
		return delegate.uri;
	}

	/**
	 * 
	 * @param b
	 * @throws IOException 
	 * @see java.io.OutputStream#write(byte[])
	 */
	@Override
	public void write( byte[] b ) throws IOException {
		delegate.checkConnection();
		// The whole array goes in one remote call, with no size cap on this side.
		ByteArrayObject bao = MarshallingUtils.newByteArrayObject( b );
		delegate.stub.write( bao );
	}

	/**
	 * 
	 * @param b
	 * @param off
	 * @param len
	 * @throws IOException 
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	@Override
	public void write( byte[] b, int off, int len ) throws IOException {
		delegate.checkConnection();
		// Only the requested slice is copied and sent: off 4 and len 10 send b[4] to b[13] as a
		// 10-byte array.
		byte[] ary = new byte[len];
		System.arraycopy( b, off, ary, 0, len );
		ByteArrayObject bao = MarshallingUtils.newByteArrayObject( ary );
		delegate.stub.write( bao );
	}

	/**
	 * 
	 * @throws IOException 
	 * @see java.io.OutputStream#flush()
	 */
	@Override
	public void flush() throws IOException {
		// Flushes the remote stream; nothing is buffered in this stub.
		delegate.checkConnection();
		delegate.stub.flush();
	}

	/**
	 * 
	 * @throws IOException 
	 * @see java.io.OutputStream#close()
	 */
	@Override
	public void close() throws IOException {
		delegate.checkConnection();
		// The remote stream is closed before the session is stopped, because the close call
		// travels over that session.
		delegate.stub.close();
		( ( CallSession ) delegate.stub ).stopCallSession();
	}

	/**
	 * 
	 * @param b
	 * @throws IOException 
	 * @see java.io.OutputStream#write(int)
	 */
	@Override
	public void write( int b ) throws IOException {
		delegate.checkConnection();
		// Each single byte costs one remote call; the remote write keeps only the low-order 8 bits
		// of b.
		delegate.stub.write( b );
	}

	/**
	 * Inherits marshalling and rendering from AbstractMarshalledObject; the outer stub forwards
	 * its Marshalled methods here.
	 */
	static class Delegate extends AbstractMarshalledObject {
		/**
		 * Null until checkConnection first runs, and null again after deserialization.
		 */
		private OutputStream stub;
		private final URI    uri;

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
					// interface besides OutputStream.
					stub = ( OutputStream ) RemoteCallFactory.newInstance().newProxy( OutputStream.class, uri );
					( ( CallSession ) stub ).startCallSession();
				}
			} catch( IOException e ) {
				Log.err( e );
				// The IOException is rethrown unchecked, so failures surface the same way from
				// every stream method.
				throw new IllegalStateException( e.getMessage() );
			}
		}

		@Override
		protected void marshallContent( Element parent, InstanceTable table ) throws MarshallingException {
			// The URI string is the only marshalled content; the factory gets it back as args[0].
			parent.appendChild( MarshallingUtils.newStringObject( uri.toString() ).marshall( parent.getOwnerDocument(), table ) );
		}

		/**
		 * 
		 * @return 
		 * @see com.ixnovia.marshalling.Marshalled#getObjectFactoryClass()
		 */
		public Class getObjectFactoryClass() {
			return Factory.class;
		}

		public static class Factory extends AbstractObjectFactory {
			/**
			 * 
			 * @param className
			 * @param args
			 * @return
			 * @throws MarshallingException 
			 * @see com.ixnovia.marshalling.ObjectFactory#newObject(java.lang.String, java.lang.Object[])
			 */
			public Object newObject( String className, Object[] args ) throws MarshallingException {
				try {
					// Rebuilds the stub from the marshalled URI string; any failure, including a
					// malformed URI, becomes a MarshallingException.
					return new OutputStreamStub( args[0].toString() );
				} catch( Exception e ) {
					throw new MarshallingException( e );
				}
			}

			/**
			 * 
			 * @return
			 * @see com.ixnovia.marshalling.ObjectFactory#getDefaultClass()
			 */
			public String getDefaultClass() {
				return OutputStreamStub.class.getName();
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
	 * 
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
	 * 
	 * @throws IOException 
	 * @see com.ixnovia.marshalling.messaging.CallSession#startCallSession()
	 */
	public void startCallSession() throws IOException {
		( ( CallSession ) delegate.stub ).startCallSession();
	}

	/**
	 * 
	 * @throws IOException 
	 * @see com.ixnovia.marshalling.messaging.CallSession#stopCallSession()
	 */
	public void stopCallSession() throws IOException {
		( ( CallSession ) delegate.stub ).stopCallSession();
	}

	/**
	 * 
	 * @return 
	 * @see com.ixnovia.marshalling.messaging.CallSession#getSender()
	 */
	public Sender getSender() {
		// Like invoke, this needs a prior stream call so that the remote proxy exists.
		return ( ( CallSession ) delegate.stub ).getSender();
	}

	/**
	 * 
	 * @return 
	 * @see com.ixnovia.marshalling.messaging.CallSession#getCallSessionStatus()
	 */
	public int getCallSessionStatus() {
		// Reports the status of the remote proxy's session, which exists only after a stream call.
		return ( ( CallSession ) delegate.stub ).getCallSessionStatus();
	}
}
