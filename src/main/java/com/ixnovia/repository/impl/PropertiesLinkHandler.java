/*
 * Describes a repository link by a Properties set, which is taken directly, read from a repository
 * document or rebuilt from a marshalled byte array. Every constructor builds one
 * RepositoryConfiguration from that set: com.ixnovia.repository.configVersion equal to 2.0 selects
 * a PropertiesInitializer over the com.ixnovia.repository prefix, and any other value selects
 * PropertiesFactory. createSession then instantiates the session class named by that configuration
 * by reflection and points it at the alias and root path. Marshalling writes the properties as a
 * byte array that the nested Factory reads back, and equality and hashing depend only on the
 * properties.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ActiveSessionException;
import com.ixnovia.active.NoSuchActiveException;
import com.ixnovia.marshalling.AbstractMarshalledObject;
import com.ixnovia.marshalling.AbstractObjectFactory;
import com.ixnovia.marshalling.InstanceTable;
import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.ByteArrayObject;
import com.ixnovia.repository.DocumentLink;
import com.ixnovia.repository.RepositoryConfiguration;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.factories.PropertiesFactory;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.statemachine.StateMachineSession;
import com.ixnovia.util.Log;
import com.ixnovia.util.container.PropertiesInitializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

import org.w3c.dom.Element;

public class PropertiesLinkHandler extends AbstractMarshalledObject implements
		DocumentLink, Serializable {

	/**
	 * The properties that define the link; equals, hashCode, marshalling and the getters read
	 * them, and config is derived from them once.
	 */
	private final Properties props;

	/**
	 * Built once per instance and shared by every session createSession makes; setCredentials is
	 * called on this object itself.
	 */
	public final RepositoryConfiguration config;

	public PropertiesLinkHandler(Properties props) {
		// The caller's Properties object is kept, not copied, so later changes to it show in
		// getPath, equals and hashCode, but config is not rebuilt.
		this.props = props;
		try {
			// configVersion "2.0" builds the configuration by reflection from the
			// com.ixnovia.repository properties; any other value or none goes through
			// PropertiesFactory.
			if ("2.0".equals(this.props.getProperty("com.ixnovia.repository.configVersion")))
			{
				PropertiesInitializer pinit=new PropertiesInitializer(this.props,"com.ixnovia.repository");
				config=(RepositoryConfiguration)pinit.newInstance();
			}
			else
				 config = PropertiesFactory.createConfiguration(this.props);
		} catch (RuntimeException e) {
			// Runtime exceptions pass through unchanged, and checked exceptions from either
			// builder are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public PropertiesLinkHandler(RepositoryDocument doc) throws IOException,
			PropertiesLinkException {
		props = new Properties();
		InputStream is = doc.getInputStream();
		props.load(is);
		is.close();
		// Unlike the other constructors, this one turns a checked failure of the 2.0 path into
		// PropertiesLinkException and logs the three reflective failures of PropertiesFactory
		// before wrapping them.
		if ("2.0".equals(props.getProperty("com.ixnovia.repository.configVersion")))
		{
			try {
				PropertiesInitializer pinit=new PropertiesInitializer(props,"com.ixnovia.repository");
				config=(RepositoryConfiguration)pinit.newInstance();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new PropertiesLinkException(e);
			}
			
		}
		else
			try {
				config = PropertiesFactory.createConfiguration(props);
			} catch (ClassNotFoundException e) {
				Log.warn(e);
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				Log.warn(e);
				throw new RuntimeException(e);
			} catch (InstantiationException e) {
				Log.warn(e);
				throw new RuntimeException(e);
			}
	}

	/**
	 * Properties alone cannot answer this, so isFolderLink and getId always throw
	 * UnsupportedOperationException.
	 */
	public boolean isFolderLink() {
		throw new UnsupportedOperationException(
				"properties file does not contain such information");
	}

	public SecuritySession createSecuritySession(String alias)
			throws NoSuchActiveException {
		try {
			// No credentials are passed, so the session is built with whatever credentials config
			// already holds; role and user lookup failures are rethrown unchecked.
			return createSession(alias, null);
		} catch (NoSuchRoleException e) {
			throw new RuntimeException(e);
		} catch (NoSuchUserException e) {
			throw new RuntimeException(e);
		}
	}

	public StateMachineSession createMachineSession(String alias)
			throws NoSuchActiveException {
		// The RepositoryHandler from createSession serves as security, state machine and active
		// session, so this method and connect both delegate to createSecuritySession.
		return createSecuritySession(alias);
	}

	public ActiveSession connect(String alias) throws ActiveSessionException,
			NoSuchActiveException {
		return createSecuritySession(alias);
	}

	public Object getId() {
		throw new UnsupportedOperationException(
				"properties file does not contain such information");
	}

	/**
	 * Used only by Factory; configVersion "2.0" builds the configuration by reflection, any
	 * other value goes through PropertiesFactory.
	 */
	private PropertiesLinkHandler(ByteArrayObject bao) throws IOException {
		props = new Properties();
		ByteArrayInputStream bis = new ByteArrayInputStream(bao.getBytes());
		props.load(bis);
		try {
			if ("2.0".equals(props.getProperty("com.ixnovia.repository.configVersion")))
			{
				PropertiesInitializer pinit=new PropertiesInitializer(props,"com.ixnovia.repository");
				config=(RepositoryConfiguration)pinit.newInstance();
			}
			else
				config = PropertiesFactory.createConfiguration(props);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Links of the same class holding the same properties are equal (a neighbour's repeated reply). */
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && props.equals(((PropertiesLinkHandler) o).props);
	}

	/**
	 * Stays consistent with equals, which also compares only the properties.
	 */
	public int hashCode() {
		return props.hashCode();
	}

	public String getImplementation() {
		return props
				.getProperty("com.ixnovia.repository.classname");
	}

	public boolean requiresAuthentication() {
		// Presence alone decides, so a user property with an empty value still means no
		// authentication is required.
		if (props.getProperty("com.ixnovia.repository.user") != null)
			return false;
		else
			return true;
	}

	/**
	 * Null when no root property is set, in which case createSession leaves the session's current
	 * document as it is.
	 */
	public String getPath() {
		return props
				.getProperty("com.ixnovia.repository.root");
	}

	public RepositoryHandler createSession(String alias,
			UserCredentials credentials) throws NoSuchRoleException,
			NoSuchUserException {

		try {
			RepositoryHandler session;
			// Credentials are set on the shared config before the session is constructed, so the
			// new session is built with them.
			if (credentials != null)
				config.setCredentials(credentials);
			// The class named by the configuration needs a public constructor taking a
			// RepositoryConfiguration, because getConstructor finds no other.
			Class handlerClass = Class.forName(config.getSessionClassName());
			Constructor constr = handlerClass
					.getConstructor(RepositoryConfiguration.class);
			session = (RepositoryHandler) constr.newInstance(config);

			if (alias != null) {
				session.setAlias(alias);
			}
			if (getPath() != null) {
				session.setCurrentDocument(getPath());
			}
			return session;
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			// The session constructor's own user, role and security failures are unwrapped and
			// rethrown as themselves; any other cause is printed and wrapped.
			if (e.getCause() instanceof NoSuchUserException)
				throw (NoSuchUserException) e.getCause();
			if (e.getCause() instanceof NoSuchRoleException)
				throw (NoSuchRoleException) e.getCause();
			if (e.getCause() instanceof com.ixnovia.security.SecurityException)
				throw (com.ixnovia.security.SecurityException) e.getCause();
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	protected void marshallContent(Element parent, InstanceTable table)
			throws MarshallingException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Written in Properties text format with no comment, then embedded as a single
			// ByteArrayObject child, which Factory expects as its first argument.
			props.store(bos, null);
			ByteArrayObject bao = MarshallingUtils.newByteArrayObject(bos
					.toByteArray());
			parent.appendChild(bao.marshall(parent.getOwnerDocument(), table));
		} catch (IOException e) {
			throw new MarshallingException(e);
		}
	}

	public Class getObjectFactoryClass() {
		return Factory.class;
	}

	public static class Factory extends AbstractObjectFactory {

		public Object newObject(String className, Object[] args)
				throws MarshallingException {
			// The class name is ignored; the marshalled form must supply the properties bytes as
			// the first argument, otherwise this reports a bad form.
			if (args.length == 0 || !(args[0] instanceof ByteArrayObject))
				throw new MarshallingException("Bad marshalled form");
			try {
				return new PropertiesLinkHandler((ByteArrayObject) args[0]);
			} catch (IOException e) {
				throw new MarshallingException(e);
			}
		}

		public String getDefaultClass() {
			return null;
		}

	}

	public RepositoryConfiguration getConfiguration()
			throws com.ixnovia.security.SecurityException {
		return config;
	}
}
