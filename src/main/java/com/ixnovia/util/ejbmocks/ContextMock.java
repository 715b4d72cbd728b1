/*
 * Each Name overload turns its name into a String with toString and calls the String form, so both
 * forms act on the same map keys. Only lookup, bind, rebind, unbind and rename touch the map. list
 * and listBindings copy the matching entries into a list first and then enumerate that list. The
 * environment is kept apart from the bindings.
 */
package com.ixnovia.util.ejbmocks;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * JNDI context over a flat map from full names (e.g. "java:comp/env/ejb/UserTree") to bound
 * objects. Changes go straight to the map, so every context over the same map sees them.
 * There are no subcontexts: list and listBindings of a name return the entries whose names
 * start with that name and a '/', named relative to it.
 */
public class ContextMock implements Context {

	/**
	 * Keys are cast to String when listing, so a key of any other type makes list and listBindings
	 * throw ClassCastException.
	 */
	private final Map bindings;

	/**
	 * Only stored and handed back; no naming operation reads it.
	 */
	private final Hashtable environment = new Hashtable();

	public ContextMock( Map bindings ) {
		this.bindings = bindings;
	}

	public Object lookup( String name ) throws NamingException {
		// The empty name always means this context, even if the map holds an entry under "".
		if ( name.length() == 0 )
			return this;
		// Checking containsKey first means a name bound to null returns null instead of throwing
		// NameNotFoundException.
		if ( !bindings.containsKey( name ) )
			throw new NameNotFoundException( name );
		return bindings.get( name );
	}

	public Object lookup( Name name ) throws NamingException {
		return lookup( name.toString() );
	}

	public void bind( String name, Object obj ) throws NamingException {
		// A name counts as bound even when its value is null.
		if ( bindings.containsKey( name ) )
			throw new NameAlreadyBoundException( name );
		bindings.put( name, obj );
	}

	public void bind( Name name, Object obj ) throws NamingException {
		bind( name.toString(), obj );
	}

	public void rebind( String name, Object obj ) throws NamingException {
		bindings.put( name, obj );
	}

	public void rebind( Name name, Object obj ) throws NamingException {
		rebind( name.toString(), obj );
	}

	/**
	 * Unbinding a name that is not bound does nothing and throws nothing.
	 */
	public void unbind( String name ) throws NamingException {
		bindings.remove( name );
	}

	public void unbind( Name name ) throws NamingException {
		unbind( name.toString() );
	}

	public void rename( String oldName, String newName ) throws NamingException {
		// The lookup comes first so that a missing oldName throws NameNotFoundException before
		// anything changes.
		Object obj = lookup( oldName );
		// bind runs before the remove, so an existing newName throws and leaves oldName bound;
		// rename("a", "a") therefore always fails.
		bind( newName, obj );
		bindings.remove( oldName );
	}

	public void rename( Name oldName, Name newName ) throws NamingException {
		rename( oldName.toString(), newName.toString() );
	}

	public NamingEnumeration list( String name ) throws NamingException {
		List result = new ArrayList();
		for ( Iterator i = listBindingsOf( name ).iterator(); i.hasNext(); ) {
			Binding b = (Binding) i.next();
			result.add( new NameClassPair( b.getName(), b.getClassName() ) );
		}
		return new Enumeration( result.iterator() );
	}

	public NamingEnumeration list( Name name ) throws NamingException {
		return list( name.toString() );
	}

	public NamingEnumeration listBindings( String name ) throws NamingException {
		return new Enumeration( listBindingsOf( name ).iterator() );
	}

	public NamingEnumeration listBindings( Name name ) throws NamingException {
		return listBindings( name.toString() );
	}

	private List listBindingsOf( String name ) {
		// For example, "java:comp/env" becomes "java:comp/env/", which lists the key
		// "java:comp/env/ejb/UserTree" as "ejb/UserTree"; the empty name lists every key under its
		// full name.
		String prefix = name.length() == 0 || name.endsWith( "/" ) ? name : name + "/";
		List result = new ArrayList();
		for ( Iterator i = bindings.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry e = (Map.Entry) i.next();
			String key = (String) e.getKey();
			// The entry named exactly by the name is not listed, and the order is the map's
			// iteration order.
			if ( key.startsWith( prefix ) )
				result.add( new Binding( key.substring( prefix.length() ), e.getValue() ) );
		}
		return result;
	}

	public void destroySubcontext( String name ) throws NamingException {
		throw new OperationNotSupportedException( "destroySubcontext" );
	}

	public void destroySubcontext( Name name ) throws NamingException {
		throw new OperationNotSupportedException( "destroySubcontext" );
	}

	public Context createSubcontext( String name ) throws NamingException {
		throw new OperationNotSupportedException( "createSubcontext" );
	}

	public Context createSubcontext( Name name ) throws NamingException {
		throw new OperationNotSupportedException( "createSubcontext" );
	}

	public Object lookupLink( String name ) throws NamingException {
		// Links are not followed; this is a plain lookup.
		return lookup( name );
	}

	public Object lookupLink( Name name ) throws NamingException {
		return lookup( name );
	}

	public NameParser getNameParser( String name ) throws NamingException {
		throw new OperationNotSupportedException( "getNameParser" );
	}

	public NameParser getNameParser( Name name ) throws NamingException {
		throw new OperationNotSupportedException( "getNameParser" );
	}

	public String composeName( String name, String prefix ) throws NamingException {
		// For example, ("ejb/UserTree", "java:comp/env") gives "java:comp/env/ejb/UserTree", and
		// an empty prefix returns name unchanged.
		return prefix.length() == 0 ? name : prefix + "/" + name;
	}

	public Name composeName( Name name, Name prefix ) throws NamingException {
		// addAll changes the Name it is called on, so the prefix is cloned to leave the caller's
		// prefix unchanged.
		return ( (Name) prefix.clone() ).addAll( name );
	}

	public Object addToEnvironment( String propName, Object propVal ) throws NamingException {
		return environment.put( propName, propVal );
	}

	public Object removeFromEnvironment( String propName ) throws NamingException {
		return environment.remove( propName );
	}

	public Hashtable getEnvironment() throws NamingException {
		// Returns a copy, so changes the caller makes to the returned table do not reach this
		// context.
		return (Hashtable) environment.clone();
	}

	public void close() throws NamingException {
	}

	public String getNameInNamespace() throws NamingException {
		// Names are always full map keys, so the namespace name is empty.
		return "";
	}

	/**
	 * NamingEnumeration over a prepared list.
	 */
	private static class Enumeration implements NamingEnumeration {

		/**
		 * Walks a list built at call time, so later changes to the map do not show up.
		 */
		private final Iterator iterator;

		Enumeration( Iterator iterator ) {
			this.iterator = iterator;
		}

		public boolean hasMore() {
			return iterator.hasNext();
		}

		public Object next() {
			return iterator.next();
		}

		public boolean hasMoreElements() {
			return iterator.hasNext();
		}

		public Object nextElement() {
			return iterator.next();
		}

		public void close() {
		}
	}
}
