package com.ixnovia.security.impl;

import com.ixnovia.metadata.AnnotatedImpl;
import com.ixnovia.security.Role;
import com.ixnovia.security.RoleFactory;
import com.ixnovia.security.SecuritySubjectContainerAdministrator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Internal implementation of RoleFactory<br>
 *
 */
public final class RoleFactoryImpl implements RoleFactory {
    /** Invalid flag */
    private boolean invalid=false;
    /** Role admin */
    private final SecuritySubjectContainerAdministrator admin;
    /** Role representing all roles */
    public final RoleImpl ALL_ROLE;
    /** Role representing no role */
    public final RoleImpl NONE_BUT_ME_ROLE;
    /** Role representing the default role */
    public final RoleImpl DEFAULT_ROLE;

    /**
     * Constructor
     */
    RoleFactoryImpl(SecuritySubjectContainerAdministrator admin) {
        // The special roles ask admin at construction whether they are administrator roles, so a
        // missing one fails here; SpecialRole.isAdministrator asks admin again each time.
        try {
            this.admin=admin;
            ALL_ROLE=new SpecialRole("All", admin.isAdminRole("All"));
            NONE_BUT_ME_ROLE=new SpecialRole("NoneButMe", admin.isAdminRole("NoneButMe"));
            DEFAULT_ROLE=new SpecialRole("Default", admin.isAdminRole("Default"));
        } catch(NoSuchRoleException ex) {
            // NoSuchRoleException is wrapped unchecked, so a missing special role makes the
            // factory impossible to construct.
            throw new RuntimeException(ex);
        }
    }
    /** {@inheritDoc} */
    public boolean roleExists(String name) {
        // The special names are matched before asking admin, so they exist even when
        // admin.getAllRoles does not list them. A null name is not matched here and falls through
        // to the set lookup.
        if(DEFAULT_ROLE.getName().equals(name)) {
            return true;
        }
        if(ALL_ROLE.getName().equals(name)) {
            return true;
        }
        if(NONE_BUT_ME_ROLE.getName().equals(name)) {
            return true;
        }
        Set all=admin.getAllRoles();
        return all.contains(name);
    }
    /** {@inheritDoc} */
    public Role getRole(String name) throws NoSuchRoleException {
        // Once invalidate has been called, every public lookup except roleExists and
        // getRoles(String[]) throws SecurityException.
        if(isInvalid()) {
            throw new com.ixnovia.security.SecurityException("The security session expired. The role factory is not longer valid.");
        }
        return getRoleInternal(name);
    }
    /** {@inheritDoc} */
    public Role[] getRoles(String[] ids) {

        // This overload neither checks the invalid flag nor verifies that the ids exist. It always
        // builds a new plain RoleImpl, even for a special name. A null array throws
        // NullPointerException.
        Role[] roles=new Role[ids.length];
        for(int i=0;i<ids.length;i++) {
                String id=ids[i];
                roles[i]=new RoleImpl(id);
        }
        return roles;
    }
     /** {@inheritDoc} */
    public Role[] getRoles() {
        if(isInvalid()) {
            throw new com.ixnovia.security.SecurityException("The security session expired. The role factory is not longer valid.");
        }
        List all=new ArrayList();
        Iterator it=admin.getAllRoles().iterator();
        while(it.hasNext()) {
            String roleName=(String)it.next();
            all.add(new RoleImpl(roleName));
        }
        // The order follows the iteration order of the set returned by admin.getAllRoles(); the
        // special roles are not included.
        return (Role[])all.toArray(new Role[all.size()]);
    }
    /**
     * Internal method to get a specific role.
     * Does not check the invalid flag.
     * @param name the internal name (unique id) of the role
     * @return the role
     */
    private Role getRoleInternal(String name) throws NoSuchRoleException {

        // The existence check comes first, so an unknown name fails here before any special-name
        // comparison. Special names return the shared instances, and other names get a fresh
        // RoleImpl on each call.
        if(!roleExists(name)) {
            throw new NoSuchRoleException("No such role "+name);
        }
        if(DEFAULT_ROLE.getName().equals(name)) {
            return DEFAULT_ROLE;
        }
        if(ALL_ROLE.getName().equals(name)) {
            return ALL_ROLE;
        }
        if(NONE_BUT_ME_ROLE.getName().equals(name)) {
            return NONE_BUT_ME_ROLE;
        }
        // Instances are not cached, so callers must compare roles with equals, not ==.
        return new RoleImpl(name);
    }
    /** {@inheritDoc} */
    public Role getNoneButMeRole() {
        if(isInvalid()) {
            throw new com.ixnovia.security.SecurityException("The security session expired. The role factory is not longer valid.");
        }
        return NONE_BUT_ME_ROLE;
    }
    /** {@inheritDoc} */
    public Role getAllRole() {
        if(isInvalid()) {
            throw new com.ixnovia.security.SecurityException("The security session expired. The role factory is not longer valid.");
        }
        return ALL_ROLE;
    }
    /** {@inheritDoc} */
    public Role getDefaultRole() {
        if(isInvalid()) {
            throw new com.ixnovia.security.SecurityException("The security session expired. The role factory is not longer valid.");
        }
        return DEFAULT_ROLE;
    }
    /**
     * Invalidate the role factory.
     */
    void invalidate() {
        // This is one-way: nothing in this class clears the flag again. Roles created earlier see
        // the change through RoleImpl.isInvalid.
        invalid=true;
    }
    /**
     * Check if the factory has been invalidated.<br>
     * @return true if the factory is no longer valid
     */
    private boolean isInvalid() {
        return invalid;
    }
    /**
     * Role implementation.<br>
     *
     */
    public class RoleImpl extends AnnotatedImpl implements Role, Comparable {
        /** Internal name of the role */
        protected final String name;
        
        /**
         * Constructor - with internal name of the role.
         * @param name the internal name.
         */
        private RoleImpl(String name) {
            this.name=name;
        }

        /**
         * Check if the factory the role belongs to has been invalidated.<br>
         * @return true if the role factory is no longer valid.
         */
        public boolean isInvalid() {
            // This only reports the factory's state; role methods do not check it before calling
            // admin.
            return RoleFactoryImpl.this.isInvalid();
        }
        /**
         * Get the name of the role
         * @return the name of the role
         */
        public String getName() {
            return name;
        }
        /**
         * Check if this role is the role that grants access to all operations.<br>
         * Caution: Just because a role has all the privileges granted does not mean it is this role. Use isAll method.
         * @return true if this is the All role
         */
        public boolean isAll() {
            return false;
        }
        /**
         * Check if this role is the role that grants access to no operations.<br>
         * Caution: Just because a role has no privileges granted does not mean it is this role. Use isNoneButMe method.
         * @return true if this is the NoneButMe role.
         */
        public boolean isNoneButMe() {
            return false;
        }
        /**
         * Check if this is the default role.
         * @return true if this is the default role.
         */
        public boolean isDefault() {
            return false;
        }
        /**
         * Check if this is a Special role<br>
         * @return true if it is either Default, NoneButMe or All.
         */
        public boolean isSpecial() {
            return false;
        }
        /**
         * Check if the role is an administrator role.<br>
         * @return true if it is an administrator role.
         */
        public boolean isAdministrator() {
            return isAdministratorInternal();
        }
        /** {@inheritDoc} */
        public void setAdministrator(boolean isAdministratorRole) {
            // Changes are written straight through to admin; the role object holds nothing but its
            // name.
            admin.setAdminRole(getName(), isAdministratorRole);
        }
        /**
         * Helper method.
         * @return true if it is an administrator role.
         */
        private boolean isAdministratorInternal() {
            try {
                return admin.isAdminRole(name);
            } catch(NoSuchRoleException ex) {
                throw new RuntimeException(ex);
            }
        }
        /** {@inheritDoc} */
        public boolean isEnabled() {
            try {
                return admin.isRoleEnabled(getName());
            } catch(NoSuchRoleException ex) {
                throw new RuntimeException(ex);
            }
        }
        /** {@inheritDoc} */
        public void setEnabled(boolean enabled) {
            admin.setRoleEnabled(getName(), enabled);
        }
        /**
         * Add a role to this role - so it can administrate the added role.<br>
         * @param srole the internal name of the role to add
         * @exception NoSuchRoleException if the role could not be found.
         */
        public void addSupervisedRole(String srole) throws NoSuchRoleException {
            admin.addSupervisedRole(getName(), srole);
        }
        /**
         * Add a role to this role - so it can administrate the added role.<br>
         * @param srole the role to add
         * @exception NoSuchRoleException if the role could not be found.
         */
        public void addSupervisedRole(Role srole) throws NoSuchRoleException {
            admin.addSupervisedRole(getName(), srole.getName());
        }
        /** {@inheritDoc} */
        public void removeSupervisedRole(String srole) throws NoSuchRoleException {
            admin.removeSupervisedRole(getName(), srole);
        }
        /** {@inheritDoc} */
        public void removeSupervisedRole(Role srole) throws NoSuchRoleException {
            admin.removeSupervisedRole(getName(), srole.getName());
        }
        /**
         * Get a defined role property.
         * @param namespace the namespace of the property
         * @param name the name of the property
         * @return the property
         */
        public String getProperty(String namespace, String name) {
            return admin.getRoleProperty(getName(), namespace, name);
        }
        /**
         * Set a role property
         * @param namespace the namespace of the property
         * @param name the name of the property
         * @param value the value, maybe null.
         */
        public void setProperty(String namespace, String name, String value) {
            admin.setRoleProperty(getName(), namespace, name, value);
        }
        /**
         * Helper method. Check if the role is supervised by this role.<br>
         * @param role
         * @return true if the given role is supervised by this role.
         */
        public boolean isSupervisedRole(Role role) {
            Role[] supervised=getSupervisedRoles(true);
            int len=supervised.length;
            for(int i=0;i<len;i++) {
                // This relies on equals, which compares by name, so a role from another factory or
                // a fresh RoleImpl with the same name matches.
                if(supervised[i].equals(role)) {
                    return true;
                }
            }
            return false;
        }
        /** {@inheritDoc} */
        public boolean isSupervisedRole(String role) throws NoSuchRoleException {
            // This goes through getRole, so it throws SecurityException after invalidation and
            // NoSuchRoleException for an unknown name.
            return isSupervisedRole(RoleFactoryImpl.this.getRole(role));
        }
        /** {@inheritDoc} */
        public Role[] getSupervisedRoles(boolean includeSpecials) {
            return getSupervisedRolesInternal(includeSpecials);
        }
        /**
         * Helper method.
         * @param includeSpecials
         * @return the supervised roles, including this role unless it is an administrator role
         */
        private Role[] getSupervisedRolesInternal(boolean includeSpecials) {
            try {
                int offs=0;
                if(includeSpecials) {
                    // The three special roles take the first three slots; offs moves the real
                    // roles past them.
                    offs=3;
                }
                // An administrator role supervises every role known to admin, not only the ones it
                // was given explicitly.
                if(isAdministratorInternal()) {
                    Set sup=admin.getAllRoles();
                    String []ssup=(String[])sup.toArray(new String[sup.size()]);
                    // Administrator layout: no slot for this role, since it already appears among
                    // all roles. Example: 5 roles with specials gives length 5+3 = 8, and the
                    // roles fill indexes 3 to 7.
                    RoleImpl[] ret=new RoleImpl[ssup.length+offs];
                    if(includeSpecials) {
                        ret[0]=NONE_BUT_ME_ROLE;
                        ret[1]=ALL_ROLE;
                        ret[2]=DEFAULT_ROLE;
                    }
                    for(int i=0;i<ssup.length;i++) {
                        // Every name comes from admin, so getRoleInternal should find it; a
                        // missing role surfaces as the RuntimeException below. A name equal to a
                        // special role's name returns that special instance, which can then appear
                        // twice in the result.
                        ret[i+offs]=(RoleImpl)RoleFactoryImpl.this.getRoleInternal(ssup[i]);
                    }
                    return ret;
                } else {
                    Set sup=admin.getSupervisedRoles(name);
                    String []ssup=(String[])sup.toArray(new String[sup.size()]);
                    // Non-administrator layout: with specials, slots 0-2 hold NoneButMe, All and
                    // Default, slot 3 holds this role, and supervised roles start at index offs+1
                    // = 4; without specials, this role is slot 0 and they start at 1. Example: 2
                    // supervised roles with specials gives length 2+3+1 = 6.
                    RoleImpl[] ret=new RoleImpl[ssup.length+offs+1];
                    if(includeSpecials) {
                        ret[0]=NONE_BUT_ME_ROLE;
                        ret[1]=ALL_ROLE;
                        ret[2]=DEFAULT_ROLE;
                        ret[3]=this;
                    } else {
                        ret[0]=this;
                    }
                    for(int i=0;i<ssup.length;i++) {
                        ret[i+offs+1]=(RoleImpl)RoleFactoryImpl.this.getRoleInternal(ssup[i]);
                    }
                    return ret;
                }
            } catch(NoSuchRoleException ex) {
                throw new RuntimeException(ex);
            }
        }
        /**
         * Equality check
         * @return true if other object equals to this
         */
        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode depend only on the name, so a SpecialRole and a plain RoleImpl
            // with the same name are equal. A role whose getName returns null makes this throw.
            if(obj instanceof Role) {
                Role role=(Role)obj;
                return role.getName().equals(name);
            }
            return false;
        }
        /** {@inheritDoc} */
        @Override
        public int hashCode() {
            return name.hashCode();
        }
        /** {@inheritDoc} */
        @Override
        public String toString() {
            return getName();
        }
        /**
         * Allow sorting by name
         * @param o
         * @return the name comparison result, 0 if o is not a role
         */
        public int compareTo(Object o) {
            if(o instanceof Role) {
                return name.compareTo(((Role)o).getName());
            } else {
                // A non-role compares as equal to everything, so sorting is consistent only when
                // the collection holds nothing but roles.
                return 0;
            }
        }
        /**
         * Get the role's global annotation.<br>
         * @return the role's global annotation.
         */
        @Override
        public Object getAnnotation() {
            try {
            // A null namespace selects the global annotation.
            return admin.getRoleAnnotation(name, null);
            } catch(NoSuchRoleException ex) {
                throw new RuntimeException(ex);
            }
        }
        /**
         * Set the role's global annotation<br>
         * @param annotation the role's global annotation.
         */
        @Override
        public void setAnnotation(Object annotation) {
            try {
                admin.setRoleAnnotation(name, null, annotation);
            } catch(NoSuchRoleException ex) {
                throw new RuntimeException(ex);
            }
        }
        /**
         * Get the role's annotation for the given namespace.<br>
         * @param namespace
         * @return the role's annotation for the given namespace.
         */
        @Override
        public Object getAnnotation(String namespace) {
            try {
                return admin.getRoleAnnotation(name, namespace);
            } catch(NoSuchRoleException ex) {
                throw new RuntimeException(ex);
            }
        }
        /**
         * Set the role's annotation for the given namespace.<br>
         * @param namespace
         * @param annotation
         */
        @Override
        public void setAnnotation(String namespace, Object annotation) {
            try {
                admin.setRoleAnnotation(name, namespace, annotation);
            } catch(NoSuchRoleException ex) {
                throw new RuntimeException(ex);
            }
        }

        /**
         * Get all annotation namespaces of this role<br>
         * @return the annotation namespaces
         */
        @Override
        public String[] getNamespaces() {
            try {
                return admin.getRoleAnnotationNamespaces(name);
            } catch(NoSuchRoleException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
    /**
     * Special role implementation.<br>
     *
     */
    protected class SpecialRole extends RoleImpl {
        /**
         * Constructor
         * @param name the name of the role
         * @param isAdmin indicator if it is an administrator role, asked of admin by the caller
         */
        public SpecialRole(String name, boolean isAdmin) {
            super(name);
        }
        /** {@inheritDoc} */
        public String getName() {
            return name;
        }
        /** {@inheritDoc} */
        public boolean isSpecial() {
            return true;
        }
        /** {@inheritDoc} */
        public boolean isAll() {
            // This holds only for the instance whose name is All, because equals compares names.
            return RoleFactoryImpl.this.ALL_ROLE.equals(this);
        }
        /** {@inheritDoc} */
        public boolean isNoneButMe() {
            return RoleFactoryImpl.this.NONE_BUT_ME_ROLE.equals(this);
        }
        /** {@inheritDoc} */
        public boolean isDefault() {
            return RoleFactoryImpl.this.DEFAULT_ROLE.equals(this);
        }
        /** {@inheritDoc} */
        public boolean isAdministrator() {
            // This asks admin each time, so a later setAdministrator call is reflected here.
            return super.isAdministrator();
        }
        /**
         * Special roles never have a supervised role.<br>
         * @return false
         */
        @Override
        public boolean isSupervisedRole(Role role) {
            return false;
        }
        /**
         * Special roles never have supervised roles.
         * @return new Role[0]
         */
        @Override
        public Role[] getSupervisedRoles(boolean includeSpecials) {
            // The inherited isSupervisedRole(String) calls the overridden isSupervisedRole(Role),
            // so it also returns false, apart from the exceptions getRole can throw.
            return new Role[0];
        }
        /**
         * Special roles cannot be changed.<br>
         * This method will throw UnsupportedOperationException.
         * @param namespace
         * @param name
         * @param value
         */
        @Override
        public void setProperty(String namespace, String name, String value) {
            throw new UnsupportedOperationException();
        }
        /**
         * Special roles do not have properties.<br>
         * This method will throw UnsupportedOperationException.
         * @param namespace
         * @param name
         */
        @Override
        public String getProperty(String namespace, String name) {
            throw new UnsupportedOperationException();
        }

    }
}
