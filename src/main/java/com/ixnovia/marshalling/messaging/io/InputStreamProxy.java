/*
 * Serves a local java.io.InputStream to remote callers by implementing the remote InputStream
 * interface and forwarding each call to the wrapped stream. The proxy also acts as a name register
 * that resolves only its own name, so a RemoteCallReceiver can find it. The receiver is either
 * created on a port with this proxy as its register, or shared, with this proxy added to its
 * existing register. Neither constructor starts the receiver, so start() must be called before
 * remote calls can arrive.
 */
package com.ixnovia.marshalling.messaging.io;

import com.ixnovia.marshalling.MarshallingUtils;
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
 * Remote method invocation version of InputStream: serves a local stream to remote stubs.
 */
public class InputStreamProxy implements InputStream, NameRegister {
	/**
	 * Upper bound on bytes returned by one remote read, so a large request cannot allocate an
	 * equally large buffer.
	 */
	private static final int MAX_CHUNK = 8192;

	private final java.io.InputStream is;
	private final RemoteCallReceiver  rcv;
	private final String name;

	public InputStreamProxy( java.io.InputStream is, int port, String name ) throws IOException {
		this.is = is;
		this.name = name;
		// The proxy itself is the receiver's register, so lookups succeed only for this proxy's
		// exact name.
		this.rcv = RemoteCallReceiverFactory.newInstance().newReceiver( port, this );
	}

	public InputStreamProxy( java.io.InputStream is, RemoteCallReceiver receiver, String name ) {
		this.is = is;
		this.name = name;
		rcv = receiver;
		// The receiver's current register is combined with a map binding this proxy's name to the
		// proxy, so other names it already resolves stay reachable.
		Map own = new HashMap();
		own.put( name, this );
		rcv.setNameRegister( new DefaultNameRegister( rcv.getNameRegister(), own ) );
	}

	public RemoteCallReceiver getReceiver() {
		return rcv;
	}

	public int getPort() {
		return rcv.getPort();
	}

	public InetAddress getAddress() {
		return rcv.getAddress();
	}

	public URI getURI() {
		try {
			return new URI( "mrmi://" + getAddress().getHostName() + ":" + getPort() + name );
		} catch( URISyntaxException e ) {
			Log.err( e );
			// A syntax failure is logged and rethrown unchecked, because getURI declares no
			// checked exception.
			throw new IllegalStateException( e.getMessage() );
		}
	}

	public java.io.InputStream getInputStream() {
		return is;
	}

	public void start() {
		rcv.start();
	}

	public void stop() {
		rcv.stop();
	}

	public ByteArrayObject read( int len ) throws IOException {
		if( len < 0 )
			throw new IndexOutOfBoundsException( "negative length: " + len );
		// Capping at MAX_CHUNK means read(100000) allocates 8192 bytes and returns at most that
		// many, so callers must loop for more.
		byte[] array = new byte[Math.min( len, MAX_CHUNK )];
		int n = is.read( array );
		// End of stream is signalled by null, which the stub turns into -1.
		if( n < 0 )
			return null;
		// A short read is trimmed, so the returned length equals the bytes read: asking for 100
		// when 30 are ready returns a 30-byte array.
		if( n < array.length ) {
			byte[] narray = new byte[n];
			System.arraycopy( array, 0, narray, 0, n );
			array = narray;
		}
		return MarshallingUtils.newByteArrayObject( array );
	}

	public long skip( long n ) throws IOException {
		return is.skip( n );
	}

	public int available() throws IOException {
		return is.available();
	}

	public void close() throws IOException {
		// System.in is left open so the process keeps its standard input; the receiver is stopped
		// either way.
		if( is != System.in )
			is.close();
		stop();
	}

	public void mark( int readlimit ) {
		is.mark( readlimit );
	}

	public void reset() throws IOException {
		is.reset();
	}

	public boolean markSupported() {
		return is.markSupported();
	}

	public int read() throws IOException {
		return is.read();
	}

	/**
	 * @param name
	 * @return 
	 * @throws NameRegisterException 
	 * @see com.ixnovia.marshalling.objects.NameRegister#get(java.lang.String)
	 */
	public Object get( String name ) throws NameRegisterException {
		// Only an exact match of this proxy's name resolves; any other name returns null.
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
	 * @param name
	 * @return 
	 * @see com.ixnovia.marshalling.objects.NameRegister#has(java.lang.String)
	 */
	public boolean has( String name ) {
		return this.name.equals( name );
	}
}
