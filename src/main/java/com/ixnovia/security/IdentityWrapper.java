/*
 * Takes a read-only, serializable snapshot of another Identity at construction time. The roles,
 * current role and default role are each copied into RoleWrapper objects, and the name, properties
 * and enabled flag are stored as read. Role checks then work on that snapshot alone, and every
 * mutator, including the namespaced getProperty, throws UnsupportedOperationException.
 */
package com.ixnovia.security;

import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.security.impl.NoSuchRoleException;

import java.io.Serializable;
import java.util.Properties;

public class IdentityWrapper extends AnnotatedImpl implements Identity, Serializable {
	protected Role[] roles;
	protected Role currentRole;
	protected Role defaultRole;
	protected String name;
	protected Properties properties;
	protected int id;
	protected boolean enabled;
	
	/**
	 * Reads every value from identity once; later changes to identity are not seen here.
	 */
	public IdentityWrapper(final Identity identity) {
		// roles
		final Role[] origRoles = identity.getRoles();
		// Each role becomes a RoleWrapper, which compares by name, so hasRole matches any Role
		// implementation that has the same name.
		this.roles = new Role[origRoles.length];
		for (int i = 0; i < origRoles.length; i++) {
			final Role origRole = origRoles[i];
			this.roles[i] = new RoleWrapper(origRole);
		}
		// The current and default roles are wrapped separately from the roles array, so they are
		// distinct objects even when they share a name with an entry there.
		this.currentRole = new RoleWrapper(identity.getRole());
		this.defaultRole = new RoleWrapper(identity.getDefaultRole());
		this.name = identity.getName();
		// Stores whatever reference getProperties returned; no copy is made here.
		this.properties = identity.getProperties();
		this.enabled = identity.isEnabled();
		AnnotatedObjectFactory.adopt(this, identity);
	}
	
	/**
	 * Equality uses the name only: an unwrapped Identity with the same name counts as equal.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof Identity)) return false;
		return ((Identity)obj).getName().equals(this.name);
	}
	
    /**
     * Linear scan using RoleWrapper.equals, so a Role with a matching name gives true.
     */
    public boolean hasRole(final Role role) {
        for (int i = 0; i < this.roles.length; i++) {
            final Role myrole = this.roles[i];
            if (myrole.equals(role)) return true;
        }
        return false;
    }

    /**
     * True if at least one of the given roles is held. For example, holding {A, B} and asking for
     * {C, B} gives true, and an empty array gives false.
     */
    public boolean hasRole(final Role[] roles) {
        for (int i = 0; i < roles.length; i++) {
            final Role role = roles[i];
            if (this.hasRole(role)) return true;
        }
        return false;
    }

    public Role[] getRoles() {
        return this.roles;
    }
    
    public Role getRole() {
        return this.currentRole;
    }
    
    public void setPassword(String password) {
        throw new UnsupportedOperationException("Imutable Identity class instance. It does not support password setting.");
    }

    public String getName() {
        return this.name;
    }
    
    public int getIdentityId() {
        return this.id;
    }
    
    public Properties getProperties() {
        return this.properties;
    }
    
    public boolean isEnabled(){
        return this.enabled;
    }

	public Role getDefaultRole() {
		return this.defaultRole;
	}
	
    public void setProperty(String key, String value) {
        throw new UnsupportedOperationException("Imutable Identity class instance. It does not support specific property setting.");
    }

    public void setProperties(Properties properties) {
        throw new UnsupportedOperationException("Imutable Identity class instance. It does not support specific properties setting.");
    }

    /**
     * Namespaced lookup is refused as well; the whole Properties object is still available from
     * getProperties.
     */
    public String getProperty(String namespace, String key) {
        throw new UnsupportedOperationException("Imutable Identity class instance. It does not support specific properties setting.");
    }

    public void setProperty(String namespace, String key, String value) {
        throw new UnsupportedOperationException("Imutable Identity class instance. It does not support specific properties setting.");
    }

	public void addRole(Role role) throws NoSuchRoleException {
        throw new UnsupportedOperationException();
    }

	public void removeRole(Role role) throws NoSuchRoleException {
        throw new UnsupportedOperationException();
    }

	public void setDefaultRole(Role role) throws NoSuchRoleException {
        throw new UnsupportedOperationException();
    }

	public void setEnabled(boolean enabled) { 
		throw new UnsupportedOperationException();
	}

	public void setDefaultRole(String role) throws NoSuchRoleException {
		throw new UnsupportedOperationException();
	}

	public void addRole(String role) throws NoSuchRoleException {
		throw new UnsupportedOperationException();
	}

	public void removeRole(String role) throws NoSuchRoleException {
		throw new UnsupportedOperationException();
	}

	/**
	 * Matches on the role name exactly and case-sensitively; a null argument never matches because
	 * String.equals(null) is false.
	 */
	@Override
	public boolean hasRole(String role) {
		for (int i = 0; i < this.roles.length; i++) {
            final Role r = this.roles[i];
            if (r.getName().equals(role)) return true;
        }
        return false;
	}

	/**
	 * Any-match over names, built on hasRole(String); an empty array yields false.
	 */
	@Override
	public boolean hasRole(String[] roles) {
        for (int i = 0; i < roles.length; i++) {
            final String r = roles[i];
            if (this.hasRole(r)) return true;
        }
        return false;
	}
    
}
