/*
 * Makes an immutable, serializable snapshot of a Role, copying its name, flags and enabled state,
 * and one level of its non-special supervised roles. Identity, hashing and ordering all use the
 * role name alone, so a wrapper is equal to any Role with the same name. Supervision checks search
 * only the copied array, and every mutator or property accessor throws
 * UnsupportedOperationException.
 */
package com.ixnovia.security;

import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.security.impl.NoSuchRoleException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoleWrapper extends AnnotatedImpl implements Role, Serializable, Comparable {

    private String name;
    private boolean isAll;
    private boolean isNoneButMe;
    private boolean isDefault;
    private boolean isSpecial;
    private boolean isAdmin;
    /**
     * Null in nested wrappers, which are built without their own supervised roles; each query
     * treats null as supervising nothing.
     */
    private Role[] supervised;
    private boolean enabled;

    /**
     * Public entry point; it always copies the supervised list one level deep.
     */
    public RoleWrapper(Role role) {
        this(role,true);
    }
    
    private RoleWrapper(Role role,boolean includeSupervised) {
        this.isAll = role.isAll();
        this.isNoneButMe = role.isNoneButMe();
        this.isDefault = role.isDefault();
        this.isSpecial = role.isSpecial();
        this.isAdmin = role.isAdministrator();
        this.name = role.getName();
        this.enabled = role.isEnabled();
        if (includeSupervised) {
            // Asks the source for its non-special supervised roles only.
            final Role[] sup = role.getSupervisedRoles(false);
            this.supervised = new Role[sup.length];
            for (int i = 0; i < sup.length; i++) {
                final Role r = sup[i];
                // Nested copies pass false, so recursion stops after one level; this also keeps
                // roles that supervise each other in a cycle from recursing without end.
                this.supervised[i] = new RoleWrapper(r,false);
            }
        }
        AnnotatedObjectFactory.adopt(this, role);
    }
    
    public String getName() {
        return this.name;
    }

    public boolean isAll() {
        return this.isAll;
    }

    public boolean isNoneButMe() {
        return this.isNoneButMe;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public boolean isSpecial() {
        return this.isSpecial;
    }

    public boolean isAdministrator() {
        return this.isAdmin;
    }

    
    /**
     * A nested wrapper, whose supervised array is null, supervises no role.
     */
    public boolean isSupervisedRole(Role role) {
        if (this.supervised == null) return false;
        final int ll = this.supervised.length;
        for (int i = 0; i < ll; i++) {
            // Uses RoleWrapper.equals, so the match is by name against any Role implementation.
            if (this.supervised[i].equals(role)) return true;
        }
        return false;
    }

    public boolean isSupervisedRole(String role) throws NoSuchRoleException {
        if (this.supervised == null) return false;
        final int ll = this.supervised.length;
        for (int i = 0; i < ll; i++) {
            // Compares names exactly; a name not found returns false rather than throwing
            // NoSuchRoleException.
            if (this.supervised[i].getName().equals(role)) return true;
        }
        return false;
    }

    
    
    public Role[] getSupervisedRoles(boolean includeSpecials) {
        // A fresh empty array is returned for nested wrappers, so callers never receive null.
        if (supervised == null) return new Role[0];
        // With includeSpecials set, the internal array itself is returned.
        if (includeSpecials) return supervised;
        final List al = new ArrayList();
        for (int i = 0; i < supervised.length; i++) {
            final Role role = supervised[i];
            // Otherwise isSpecial is checked again on each copied role, and the non-special ones
            // are collected into a new array.
            if (!role.isSpecial()) al.add(role);
        }
        final Role[] r = new Role[al.size()];
        return (Role[]) al.toArray(r);
    }

    public String toString() {
        return this.getName();
    }
    
    /**
     * Hashes the name, consistent with the name-only equals below.
     */
    public int hashCode() {
        return this.name.hashCode();
    }
    
    public boolean equals(Object obj) {
        if (obj instanceof Role) {
            final Role role = (Role)obj;
            return role.getName().equals(this.name);
        }
        return false;
    }

    /**
     * Orders by name using String.compareTo, so "Admin" before "Default" gives a negative result;
     * a non-Role argument gives 0.
     */
    public int compareTo(Object o) {
        if (o instanceof Role) {
            return this.getName().compareTo(((Role)o).getName());
        }
        return 0;
    }

    public boolean isEnabled(){
        return this.enabled;
    }
    
    public void setAdministrator(boolean isAdministratorRole){
        throw new UnsupportedOperationException();
    }

    public void setEnabled(boolean enabled){
        throw new UnsupportedOperationException();
    }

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

}
