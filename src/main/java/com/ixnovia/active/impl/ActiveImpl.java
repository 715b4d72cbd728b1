/*
 * Represents one Active within a session. It holds the session and the configuration, and it
 * builds an administrator by reflection from the configured class, sending activity lookups and
 * guard queries to that administrator. As a NameRegister, it resolves a name first to an activity
 * with that name, wrapped for document access, and otherwise to an annotation. Session links are
 * built by reflection on each call. Resource bundles are loaded with the session's locale.
 */
package com.ixnovia.active.impl;

import com.ixnovia.active.Active;
import com.ixnovia.active.ActiveAdministrator;
import com.ixnovia.active.ActiveConfiguration;
import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionLink;
import com.ixnovia.active.Activity;
import com.ixnovia.active.ActivityGuard;
import com.ixnovia.active.DispatchStatus;
import com.ixnovia.active.NoSuchActivityException;
import com.ixnovia.marshalling.objects.NameRegister;
import com.ixnovia.marshalling.objects.NameRegisterException;
import com.ixnovia.marshalling.objects.impl.DocumentActivityWrapper;
import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.model.Action;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Default Active implementation class.
 *
 */
public class ActiveImpl extends AnnotatedImpl implements Active, Serializable, NameRegister {
	static final long serialVersionUID = 1001L;

	/**
	 * The session this Active belongs to.
	 */
	protected final ActiveSession session;

	/**
	 * The configuration associated with this Active.
	 */
	protected final ActiveConfiguration config;

	/**
	 * The ActiveAdministrator instance associated with this Active.
	 */
	protected final ActiveAdministrator admin;

	/**
	 * Default constructor for the Active implementation, non-functional, should
	 * NOT be used.
	 */
	protected ActiveImpl() {
		// All fields are null, so any method that delegates to the configuration, session or
		// administrator fails with a NullPointerException.
		this.session = null;
		this.config = null;
		this.admin = null;
	}

	protected ActiveImpl( ActiveSession session, ActiveConfiguration config )
		throws NoSuchActivityException {
		try {
			// The configuration and the session must be set before the administrator is built. The
			// administrator's constructor receives this object and, in ActiveAdministratorImpl,
			// calls getConfiguration and getSession on it right away.
			this.config = config;
			this.session = session;

			Class adminClass = this.config.getAdministratorClass();
			// The administrator class needs a public constructor that takes an Active.
			Constructor constructor = adminClass.getConstructor( new Class[] { Active.class });
			this.admin = (ActiveAdministrator) constructor.newInstance( new Object[] { this });
			this.admin.initialize();
		} catch( NoSuchMethodException e ) {
			throw new RuntimeException( e );
		} catch( ClassCastException e ) {
			throw new RuntimeException( e );
		} catch( InstantiationException e ) {
			throw new RuntimeException( e );
		} catch( IllegalAccessException e ) {
			throw new RuntimeException( e );
		} catch ( InvocationTargetException e ){
			// Unwraps a NoSuchActivityException thrown inside the administrator's constructor and
			// rethrows it unwrapped. ActiveAdministratorImpl logs and skips unknown ids itself, so
			// this case comes only from administrator classes that let the exception escape.
			if( e.getCause() instanceof NoSuchActivityException )
				throw (NoSuchActivityException)e.getCause();

			throw new RuntimeException( e );
		}
	}

	public ActiveConfiguration getConfiguration() {
		return this.config;
	}

	public Object getId() {
		// The id belongs to the configuration, so Actives that share one configuration report the
		// same id.
		return this.config.getId();
	}

	public Set getActivities() {
		return this.admin.getActivities();
	}

	public Activity getActivity( String id ) throws NoSuchActivityException {
		return this.admin.getActivity( id );
	}

	public Activity getActivityByName( String name ) throws NoSuchActivityException {

		Set acts = this.getActivities();

		for( Iterator iterator = acts.iterator(); iterator.hasNext(); ) {
			Activity activity = (Activity) iterator.next();
			// Calls getName on each activity, so an activity with a null name causes a
			// NullPointerException. The first match in the administrator's order wins.
			if( activity.getName().equals( name ) )
				return activity;
		}
			
		throw new NoSuchActivityException( name );
	}

	public boolean hasActivity( String id ) {
		return this.admin.hasActivity( id );
	}

	public boolean hasActivityByName( String name ) {

		Set acts = this.getActivities();

		for( Iterator iterator = acts.iterator(); iterator.hasNext(); ) {
			Activity activity = (Activity) iterator.next();
			// Uses the same scan as getActivityByName but reports only whether a match exists.
			if( activity.getName().equals( name ) )
				return true;
		}
			
		return false;
	}
	
	public ActivityGuard getActivityGuard() {
		return admin.getActivityGuard();
	}

	public ActiveAdministrator getAdministrator() {
		return this.admin;
	}

	public ActiveSession getSession() {
		return this.session;
	}

	public ActiveSessionLink createLink() {
		try {
			Class linkClass = this.config.getLinkClass();
			Constructor constructor = linkClass.getConstructor( new Class[] { Active.class });
			// Each call builds a new link, and the link class needs a public constructor that
			// takes an Active.
			return (ActiveSessionLink) constructor.newInstance( new Object[] { this });
		} catch( NoSuchMethodException e ) {
			throw new RuntimeException( e );
		} catch( ClassCastException e ) {
			throw new RuntimeException( e );
		} catch( InstantiationException e ) {
			throw new RuntimeException( e );
		} catch( IllegalAccessException e ) {
			throw new RuntimeException( e );
		} catch ( InvocationTargetException e ){
			throw new RuntimeException( e );
		}
	}

	public Set getAllowedActivities() {
		Set allowed = new LinkedHashSet();
		for( Iterator iterator = getActivities().iterator(); iterator.hasNext(); ) {
			Activity activity = (Activity) iterator.next();
			// The guard is read on each pass, so a guard replaced through the administrator
			// applies right away.
			if( this.admin.getActivityGuard().allowed( activity ) )
				allowed.add( activity );
		}
		return allowed;
	}

	public Object get(String name) throws NameRegisterException {
		// Activity names shadow annotations. If both an activity and an annotation are named "x",
		// get("x") returns the activity wrapper.
		if( hasActivityByName( name ) )
			return new DocumentActivityWrapper( this, name );

		return getAnnotation(name);
	}

	public boolean has(String name) {
		return hasActivityByName( name ) || getAnnotation(name) != null;
	}

	public void update(String name, Object value)
		throws NameRegisterException {
		// Writes only annotations. After update("x", v), get("x") still returns the activity
		// wrapper while an activity named "x" exists.
		setAnnotation( name, value);		
	}

	public DispatchStatus[] dispatchEvent( Action action){
		// Always throws, whatever action is passed.
		throw new UnsupportedOperationException( "todo" );
	}

	public ResourceBundle getBundle() {
		String bundleName = this.config.getBundleName();

		// Returns null when no bundle name is configured. When a name is set,
		// ResourceBundle.getBundle throws MissingResourceException if no bundle with that name is
		// found.
		if( bundleName != null ) {
			return ResourceBundle.getBundle( bundleName, session.getLocale() );
		}

		// No bundle configured
		return null;
	}
}
