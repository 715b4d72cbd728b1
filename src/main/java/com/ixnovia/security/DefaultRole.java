/*
 * Provides the single built-in role named "Default" as the constant DEFAULT_ROLE, also exposed as
 * a one-element array and as two one-element sets, one holding the role and one holding its name.
 * Every answer is a constant: id 0, enabled, administrator, not special, and it supervises every
 * role passed as an object. All mutators and property accessors throw
 * UnsupportedOperationException, so the role cannot be changed.
 */
package com.ixnovia.security;

import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.security.impl.NoSuchRoleException;

import java.util.HashSet;
import java.util.Set;

public class DefaultRole extends AnnotatedImpl implements Role, Comparable {

    /**
     * The only instance; the private constructor prevents any other DefaultRole from existing.
     */
    public static final DefaultRole DEFAULT_ROLE = new DefaultRole();
    /**
     * Returned as-is by getSupervisedRoles, so callers receive this shared array itself rather
     * than a copy.
     */
    public static final Role ROLES[] = new Role[] { DEFAULT_ROLE };
    public static final Set ROLES_SET = new HashSet();
    public static final Set ROLE_NAMES_SET;

    static {
        // DEFAULT_ROLE is already built here because static fields initialize in textual order, so
        // adding it and its name "Default" is valid.
        ROLES_SET.add(DEFAULT_ROLE);
        ROLE_NAMES_SET = new HashSet();
        ROLE_NAMES_SET.add(DEFAULT_ROLE.getName());
    }
    
    private DefaultRole() {}

    public int getId() {
        return 0;
    }
    public String getName() {
        return "Default";
    }

    public String getDescription() {
        return this.getName();
    }

    public boolean isAll() {
        return false;
    }

    public boolean isNoneButMe() {
        return false;
    }

    public boolean isDefault() {
        return true;
    }

    /**
     * Answers true for any argument, including null, without looking at it.
     */
    public boolean isSupervisedRole(Role role) {
        return true;
    }

    public boolean isSpecial() {
        return false;
    }

    /**
     * includeSpecials is ignored; the answer is always the one-element ROLES array.
     */
    public Role[] getSupervisedRoles(boolean includeSpecials) {
        return ROLES;
    }

    public boolean isAdministrator() {
        return true;
    }
    
    public String toString() {
        return this.getName();
    }
    
    /**
     * Both ids are always 0, so comparing two DefaultRoles gives 0 - 0 = 0; any other object also
     * yields 0.
     */
    public int compareTo(Object o) {
        if (o instanceof DefaultRole) {
            return this.getId() - (((DefaultRole)o).getId());
        }
        return 0;
    }
    
    public void setAdministrator(boolean isAdministratorRole) {
        throw new UnsupportedOperationException();
    }

    public boolean isEnabled() {
        return true;
    }
    
    public void setEnabled(boolean enabled) { throw new UnsupportedOperationException(); }
    
    public void addSupervisedRole(String srole) throws NoSuchRoleException {
        throw new UnsupportedOperationException();
    }

    public void addSupervisedRole(Role srole) throws NoSuchRoleException {
        throw new UnsupportedOperationException();
    }

    public void removeSupervisedRole(String srole) throws NoSuchRoleException {
        throw new UnsupportedOperationException();
    }

    public void removeSupervisedRole(Role srole) throws NoSuchRoleException {
        throw new UnsupportedOperationException();
    }

    public void setProperty(String namespace, String key, String value) {
        throw new UnsupportedOperationException();
    }

    public String getProperty(String namespace, String key) {
        throw new UnsupportedOperationException();
    }

	/**
	 * Unlike the Role overload, the name form answers false for every name.
	 */
	@Override
	public boolean isSupervisedRole(String role) throws NoSuchRoleException {
		return false;
	}
}
