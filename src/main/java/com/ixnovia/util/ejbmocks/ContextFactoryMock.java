/*
 * JNDI initial context factory whose bindings are one static map shared by every instance.
 * setBindings must be called before any context is requested, and each context built is given that
 * same map.
 */
package com.ixnovia.util.ejbmocks;

import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

public class ContextFactoryMock implements InitialContextFactory {

	private static Map bindings;

	public static void setBindings( Map bind ) {
		bindings = bind;
	}
	
	public Context getInitialContext(Hashtable environment) throws NamingException
	{
		if ( bindings == null ) {
			throw new IllegalStateException( "Initialize factory first by calling setBindings" );
		}
		return new ContextMock( bindings );
	}	
	
}
