/*
 * Exposes the encryption filter's settings as a marshalled activity. getInputTemplate sends a data
 * object holding the current encrypted and use-hash flags and a blank password. A caller fills in
 * that object and passes it to execute, which unmarshalls it and applies it through setParams.
 * setParams changes the flags and password in the factory's shared Status between reading the
 * document's content and writing it back, so the same bytes are stored again under the new
 * settings.
 */
package com.ixnovia.repository.impl.encrypt;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActivityEditor;
import com.ixnovia.active.ActivityTool;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.marshalling.objects.DataObject;
import com.ixnovia.marshalling.objects.StringObject;
import com.ixnovia.marshalling.objects.impl.BooleanObjectImpl;
import com.ixnovia.repository.FilterConfigurator;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.util.Log;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Configures the encryption filter intended for the input/output streams.
 *
 */
public class EncryptionFilterConfigurator implements FilterConfigurator {
	
	/**
	 * These keys label the template's fields and are looked up again in execute, so both sides
	 * must use the same names.
	 */
	static final String ENCRYPT_PARAM = "Encrypt";
	static final String PASSWORD_PARAM = "Password";
	static final String USE_HASH_PARAM = "Use hash";
	
	private EncryptionFilterFactory encryptionFilterFactory;
	
	public EncryptionFilterConfigurator( EncryptionFilterFactory encryptionFilterFactory ) {
		this.encryptionFilterFactory = encryptionFilterFactory;
	}
	
	public void turnOff() throws IOException {
		// The cast selects the char[] overload, since a bare null would match both setParams
		// versions.
		setParams( false, (char[])null, false );
	}
	
	public void setParams( boolean encrypted, String password, boolean useHash )
	throws IOException {
		// A null String fails with a NullPointerException inside getChars, before any content is
		// read.
		setParams( encrypted, EncryptionFilterFactory.getChars( password ), useHash );
	}
	
	/**
	 * Configures encryption/decryption for the document.
	 */
	public void setParams( boolean encrypted, char[] password, boolean useHash )
    throws IOException
    {
		// The content is read before the settings change and written back afterwards.
	    
	    byte[] content = RepositoryUtils.readBytes( encryptionFilterFactory.man.getDocument() );
	    
		// setPassword also records the current session identity, and Status later returns the
		// password only to that same identity.
		encryptionFilterFactory.status.setEncrypted( encrypted );
		encryptionFilterFactory.status.setPassword( password );
		encryptionFilterFactory.status.setUseHash( useHash );
		
		RepositoryUtils.setContent( encryptionFilterFactory.man.getDocument(), content );
	}
	
	public InputStream getInputTemplate(Active target)
	throws ExecutableActivityException, MarshallingException {
		
		BooleanObject encrypt = MarshallingUtils.getBooleanObject( encryptionFilterFactory.status.isEncrypted() );
		encrypt = (BooleanObject)(
				AnnotatedObjectFactory.annotate( encrypt, ENCRYPT_PARAM ) );
		
		// The password field is always sent empty, so the held password is not exposed through the
		// template.
		StringObject passw = MarshallingUtils.newStringObject( "" );
		passw = (StringObject)(
				AnnotatedObjectFactory.annotate( passw, PASSWORD_PARAM ) );
		
		BooleanObject useHash =
		    MarshallingUtils.getBooleanObject( encryptionFilterFactory.status.getUseHash() );
		useHash = (BooleanObject)(
				AnnotatedObjectFactory.annotate( useHash, USE_HASH_PARAM ) );
		
		DataObject dobj = MarshallingUtils.newDataObject(
                new Object[] { encrypt, passw, useHash } );
		
		return MarshallingUtils.createMarshallStream( dobj, "UTF-8" );
	}
	
	
	public InputStream execute(Active target, InputStream input)
	throws ExecutableActivityException, MarshallingException {
		try {
			// create object
			DataObject dobj = (DataObject)UnmarshallFactory.newInstance().unmarshall( input );
			// get parameters
			BooleanObject encrypt = (BooleanObject)dobj.get( ENCRYPT_PARAM );
			// An empty password arrives as a zero-length array rather than null, so the filters
			// treat it as a set password.
			StringObject passw = (StringObject)dobj.get( PASSWORD_PARAM );
			BooleanObject useHash = (BooleanObject)dobj.get( USE_HASH_PARAM );
			//set params
			setParams( 
					encrypt.getBoolean().booleanValue(), 
					EncryptionFilterFactory.getChars( passw.getString() ), 
					useHash.getBoolean().booleanValue() );
			
			// stream result
			return MarshallingUtils.createMarshallStream( 
					AnnotatedObjectFactory.annotate( BooleanObjectImpl.TRUE, "OK" ) );
		} catch( Exception e ) {
			// Any failure is logged and returned to the caller as a marshalled throwable,
			// including a missing or wrongly typed field that raises a ClassCastException or
			// NullPointerException. Only when that marshalling fails is an
			// ExecutableActivityException thrown, wrapping the first exception.
			try {
				return handleException( e );
			} catch( MarshallingException e2 ) {
				throw new ExecutableActivityException( e );
			}
		}
	}
	
	InputStream handleException( Exception e ) throws MarshallingException {
		Log.err( e );
		return MarshallingUtils.createMarshallStream( MarshallingUtils.newThrowableObject( e ) );
	}
	
	public boolean requiresInput(Active target) {
		return true;
	}

	public boolean producesOutput(Active target) {
		return true;
	}

	public boolean requiresMarshalling() {
		return true;
	}

	public ActivityTool getActivityTool(Component parentComponent,
			ActivityEditor activityEditor) {
		return null;
	}

	public String getName() {
		return "Encryption filter config";
	}

	public String getDescription() {
		return "Configures encryption filter.";
	}

	public String getId() {
		return "com.ixnovia.repository.content_filters.encryption.config";
	}
}
