/*
 * Serves a local java.io.OutputStream to remote callers by implementing the remote OutputStream
 * interface and forwarding each write, flush and close to the wrapped stream. The proxy doubles as
 * a name register resolving only its own name, either as a new receiver's register or added to a
 * shared receiver's existing one. Neither constructor starts the receiver, so start() must be
 * called before remote calls arrive.
 */
package com.ixnovia.marshalling.messaging.io;

import com.ixnovia.marshalling.messaging.RemoteCallReceiver;
import com.ixnovia.marshalling.messaging.RemoteCallReceiverFactory;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.marshalling.objects.DefaultNameRegister;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

/**
 * Remote method invocation version of OutputStream: serves a local stream to remote stubs.
 */
public class OutputStreamProxy implements OutputStream, NameRegister {
	/**
	 * The wrapped stream that every remote write, flush and close is forwarded to.
	 */
	private final java.io.OutputStream os;
	private final RemoteCallReceiver   rcv;
	private final String name;

	public OutputStreamProxy( java.io.OutputStream os, int port, String name ) throws IOException {
		this.os = os;
		this.name = name;
		// Passing this proxy as the register means lookups succeed only for its exact name.
		this.rcv = RemoteCallReceiverFactory.newInstance().newReceiver( port, this );
	}

	public OutputStreamProxy( java.io.OutputStream os, RemoteCallReceiver receiver, String name ) {
		this.os = os;
		this.name = name;
		rcv = receiver;
		// A map binding this proxy's name to itself is combined with the receiver's current
		// register, so names it already resolves stay reachable.
		Map own = new HashMap();
		own.put( name, this );
		rcv.setNameRegister( new DefaultNameRegister( rcv.getNameRegister(), own ) );
	}

	public RemoteCallReceiver getReceiver() {
		return rcv;
	}

	public java.io.OutputStream getOutputStream() {
		return os;
	}

	public InetAddress getAddress() {
		return rcv.getAddress();
	}

	public int getPort() {
		return rcv.getPort();
	}

	public URI getURI() {
		try {
			return new URI( "mrmi://" + getAddress().getHostName() + ":" + getPort() + name );
		} catch( URISyntaxException e ) {
			Log.err( e );
			throw new IllegalStateException( e.getMessage() );
		}
	}

	public void start() {
		rcv.start();
	}

	public void stop() {
		rcv.stop();
	}

	public void write( int b ) throws IOException {
		os.write( b );
	}

	public void write( ByteArrayObject bao ) throws IOException {
		// The received bytes are written as one block, with no chunking on this side.
		os.write( bao.getBytes() );
	}

	public void flush() throws IOException {
		os.flush();
	}

	public void close() throws IOException {
		// Standard output and error stay open so the process can still print; the receiver is
		// stopped either way.
		if( os != System.out && os != System.err )
			os.close();
		stop();
	}

	/**
	 * @param name
	 * @return 
	 * @throws NameRegisterException 
	 * @see com.ixnovia.marshalling.objects.NameRegister#get(java.lang.String)
	 */
	public Object get( String name ) throws NameRegisterException {
		// Only this proxy's exact name resolves; every other name gives null.
		if( this.name.equals( name ) )
			return this;
		return null;
	}

	/**
	 * ignored
	 * @param name
	 * @param value
	 * @throws NameRegisterException 
	 * @see com.ixnovia.marshalling.objects.NameRegister#update(java.lang.String, java.lang.Object)
	 */
	public void update( String name, Object value ) throws NameRegisterException {}

	/**
	 * 
	 * @param name
	 * @return 
	 * @see com.ixnovia.marshalling.objects.NameRegister#has(java.lang.String)
	 */
	public boolean has( String name ) {
		return this.name.equals( name );
	}
}
