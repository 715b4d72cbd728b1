/*
 * Implements the remote user-directory operations over the repository security layer. Methods that
 * read the directory share one pattern: openSession attaches to the repository and stores the
 * current session in a field, the method logs in, reads identities, roles or properties, and
 * closeSession detaches in a finally block. The login is one of three kinds: as the configured
 * administrator, as the administrator followed by a password-less switch to the target user, or,
 * in checkPassword, with the supplied credentials. A NoSuchUserException from a login becomes a
 * PrincipalNotFoundException carrying that user name, and the container's SessionContext supplies
 * the caller principal whenever a null name is passed.
 */
package com.ixnovia.security.ejb;

import com.ixnovia.repository.RepositoryController;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.security.Identity;
import com.ixnovia.security.IdentityWrapper;
import com.ixnovia.security.Role;
import com.ixnovia.security.SecuritySession;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean that gives remote access to the users
 * of the repository security system.
 * <p/>
 * Do not confuse with <code>UserTree</code> access point.
 * they are different.
 */
public class UserTreeEJB implements SessionBean {

    /**
     * Context supplied by the container; its caller principal stands in for a null principal name
     * and is read by ping and getCurrentPrincipal. It is null after unsetSessionContext, so those
     * calls then fail with NullPointerException.
     */
    private SessionContext ctx;


    /**
     * Repository session of the call in progress, overwritten by each openSession call; the
     * methods use the returned value through a local variable of the same name, which shadows this
     * field.
     */
    private RepositoryHandler session;


    /**
     * Usual ejb-create method.
     *
     * @throws javax.ejb.CreateException
     * @ejb.interface-method
     */
    public void ejbCreate() throws CreateException {

    }

    /**
     * Logs in as the administrator, whose name and password come from system properties with
     * built-in fallbacks, then switches the session to the given user through the one-argument
     * login, which takes no password. A user that does not exist surfaces as NoSuchUserException
     * for the caller to map. The return value is the object produced by the administrator login,
     * not by the second login.
     */
    private Object oneArgumentLogin(SecuritySession session, String user) throws NoSuchUserException {
        String adminUser = System.getProperty("com.ixnovia.repository.user", "admin");
        String adminPassword = System.getProperty("com.ixnovia.repository.password", "123");
        Object memento = session.login(adminUser, adminPassword);
        session.login(user); // without check
        return memento;
    }

    /**
     * Administrator login only, using the same system properties and fallbacks as
     * oneArgumentLogin; returns the object from that login call.
     */
    private Object adminLogin(SecuritySession session) throws NoSuchUserException {
        String adminUser = System.getProperty("com.ixnovia.repository.user", "admin");
        String adminPassword = System.getProperty("com.ixnovia.repository.password", "123");
        return session.login(adminUser, adminPassword);
    }


    /**
     * @ejb.interface-method
     */
    public List getAllUsersPrincipalsbyRole(String roleName) throws PrincipalNotFoundException {
        // The outer try exists so that closeSession runs in finally on every path, including the
        // EJBException and PrincipalNotFoundException thrown inside it.
        try {
            try {
                SecuritySession session = openSession();
                String adminUser = System.getProperty("com.ixnovia.repository.user", "admin");
                String adminPassword = System.getProperty("com.ixnovia.repository.password", "123");
                // Logs in as the configured administrator before any lookup; if that login fails,
                // the failure surfaces as NoSuchUserException and is reported as
                // PrincipalNotFoundException naming that user.
                session.login(adminUser, adminPassword);
                Role role;
                try {
                    // An unknown role name is not a checked failure of this method: it is logged
                    // and rethrown as EJBException.
                    role = session.getRoleFactory().getRole(roleName);
                } catch (NoSuchRoleException e1) {
                    Log.err(e1);
                    throw new EJBException(e1);
                }
                Identity[] identities = session.getIdentities();
                List al = new ArrayList();
                for (int i = 0; i < identities.length; i++) {
                    Identity identity = identities[i];
                    // Keeps only identities for which hasRole is true, so an existing role with no
                    // holders gives an empty list.
                    if (identity.hasRole(role))
                        al.add(identity.getName());
                }
                return al;
            } catch (NoSuchUserException e) {
                throw new PrincipalNotFoundException(e.getUser(), e);
            }
        }
        finally {
            closeSession();
        }

    }

    /**
     * Must be paired with closeSession. It attaches to the repository controller and records the
     * resulting session in the field. Any failure is logged and turned into EJBException, so
     * callers see no checked exception from here.
     */
    private SecuritySession openSession() {
        try {
            RepositoryController.attach();
            session = RepositoryController.getCurrentSession();
        }
        catch (Exception e) {
            Log.err(e);
            throw new EJBException(e);
        }
        return session;
    }

    /**
     * Returns names of all users.
     *
     * @return users list
     * @throws PrincipalNotFoundException if principal is not found in the directory
     * @ejb.interface-method
     */
    public List getAllUsersPrincipalsList() throws PrincipalNotFoundException {
        try {
            try {
                SecuritySession session = openSession();
                // The caller principal, not an argument, decides which user the session switches
                // to; the list holds the name of every identity that getIdentities returns for
                // that session.
                String princ = ctx.getCallerPrincipal().getName();
                oneArgumentLogin(session, princ);
                Identity[] identities = session.getIdentities();
                List al = new ArrayList();
                for (int i = 0; i < identities.length; i++) {
                    Identity identity = identities[i];
                    al.add(identity.getName());
                }
                return al;
            } catch (NoSuchUserException e) {
                throw new PrincipalNotFoundException(e.getUser(), e);
            }
        } finally {
            closeSession();
        }
    }

    /**
     * Called by the container before business methods; the stored context is what later calls use
     * to read the caller principal.
     */
    public void setSessionContext(SessionContext sc) {
        this.ctx = sc;
    }


    /**
     * Returns a list of length 1 -- it always contains only
     * the given principal.
     *
     * @return list of all principal
     * @throws PrincipalNotFoundException if principal with given name is not found in directory
     * @ejb.interface-method
     */
    public List getPrincipalChain(String princ) throws PrincipalNotFoundException {
        // No directory lookup happens, so an unknown or null name is still returned and
        // PrincipalNotFoundException is never thrown here.
        List chain = new ArrayList();
        chain.add(princ);
        return chain;
    }


    /**
     * Returns the names of the roles the principal performs.
     *
     * @param princ name of the principal
     * @return list of roles
     * @throws PrincipalNotFoundException if principal with given name is not found in directory
     * @ejb.interface-method
     */
    public List getPrincipalsRoles(String princ) throws PrincipalNotFoundException {

        try {
            try {
                SecuritySession session = openSession();
                // A null name means the caller, resolved through the session context before login.
                if (princ == null)
                    princ = ctx.getCallerPrincipal().getName();
                oneArgumentLogin(session, princ);

                // After oneArgumentLogin switches the session to princ, the session identity
                // belongs to that user, so these are the target user's role names in array order.
                Role[] roles = session.getIdentity().getRoles();
                List al = new ArrayList();
                for (int i = 0; i < roles.length; i++) {
                    Role role = roles[i];
                    al.add(role.getName());
                }
                return al;
            } catch (NoSuchUserException e) {
                throw new PrincipalNotFoundException(e.getUser(), e);
            }
        }
        finally {
            closeSession();
        }

    }

    /**
     * {@inheritDoc}
     *
     * @see com.ixnovia.security.ejb.UserTree#getIdentity(java.lang.String)
     * @ejb.interface-method
     */
    public Identity getIdentity(String princ) throws PrincipalNotFoundException {
        try {
            SecuritySession session = openSession();
            if (princ == null)
                princ = ctx.getCallerPrincipal().getName();
            oneArgumentLogin(session, princ);
            // The session identity is wrapped in an IdentityWrapper, and closeSession runs only
            // after this return value has been built.
            return new IdentityWrapper(session.getIdentity());
        } catch (NoSuchUserException e) {
            throw new PrincipalNotFoundException(e.getUser(), e);
        } finally {
            closeSession();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.ixnovia.security.ejb.UserTree#getPrincipalsEmail(java.lang.String)
     * @ejb.interface-method
     */
    public String getPrincipalsEmail(String princ) throws PrincipalNotFoundException {
        try {
            SecuritySession session = openSession();
            if (princ == null)
                princ = ctx.getCallerPrincipal().getName();
            oneArgumentLogin(session, princ);
            Properties props = session.getIdentity().getProperties();
            // With no property set the result is an empty string; with properties but no email
            // key, Properties.getProperty yields null, so callers can receive either value.
            if (props == null)
                return "";
            return props.getProperty("com.ixnovia.security.identity.email");
        } catch (NoSuchUserException e) {
            throw new PrincipalNotFoundException(e.getUser(), e);
        } finally {
            closeSession();
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.ixnovia.security.ejb.UserTree#getPrincipalsProperties(String)
     * @ejb.interface-method
     */
    public Properties getPrincipalsProperties(String princ) throws PrincipalNotFoundException {
        try {
            SecuritySession session = openSession();
            if (princ == null)
                princ = ctx.getCallerPrincipal().getName();
            oneArgumentLogin(session, princ);
            Properties props = session.getIdentity().getProperties();
            // Never returns null: a missing property set becomes an empty Properties object.
            if (props != null)
                return props;
            else
                return new Properties();
        } catch (NoSuchUserException e) {
            throw new PrincipalNotFoundException(e.getUser(), e);
        } finally {
            closeSession();
        }
    }


    /**
     * {@inheritDoc}
     *
     * @see com.ixnovia.security.ejb.UserTree#getPrincipalsUserName(String)
     * @ejb.interface-method
     */
    public String getPrincipalsUserName(String princ) throws PrincipalNotFoundException {
        try {
            SecuritySession session = openSession();
            if (princ == null)
                princ = ctx.getCallerPrincipal().getName();
            oneArgumentLogin(session, princ);
            Properties props = session.getIdentity().getProperties();
            // Same empty-string and null cases as getPrincipalsEmail, here for the first-name key.
            if (props == null)
                return "";
            return props.getProperty("com.ixnovia.security.identity.first_name");
        } catch (NoSuchUserException e) {
            throw new PrincipalNotFoundException(e.getUser(), e);
        } finally {
            closeSession();
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see com.ixnovia.security.ejb.UserTree#getPrincipalsUserSurname(String)
     * @ejb.interface-method
     */
    public String getPrincipalsUserSurname(String princ) throws PrincipalNotFoundException {
        try {
            SecuritySession session = openSession();
            if (princ == null)
                princ = ctx.getCallerPrincipal().getName();
            oneArgumentLogin(session, princ);
            Properties props = session.getIdentity().getProperties();
            // Same empty-string and null cases as getPrincipalsEmail, here for the last-name key.
            if (props == null)
                return "";
            return props.getProperty("com.ixnovia.security.identity.last_name");
        } catch (NoSuchUserException e) {
            throw new PrincipalNotFoundException(e.getUser(), e);
        } finally {
            closeSession();
        }
    }


    /**
     * Checks whether the user exists.
     *
     * @param princ username
     * @return true if user exists in directory
     * @ejb.interface-method
     */
    public boolean userExists(String princ) {
        try {
            SecuritySession session = openSession();
            String adminUser = System.getProperty("com.ixnovia.repository.user", "admin");
            String adminPassword = System.getProperty("com.ixnovia.repository.password", "123");
            // Unlike the other lookups, no switch to the user is made: the administrator session
            // answers identityExists for the given name.
            session.login(adminUser, adminPassword);
            return session.identityExists(princ);
        } catch (NoSuchUserException e) {
            // Only a failed administrator login lands here, and it reports false rather than an
            // error, so the declared PrincipalNotFoundException is never thrown.
            return false;
        }
        finally {
            closeSession();            
        }
    }

    /**
     * @ejb.interface-method
     */
    public boolean changePassword(String username, String newPassword) throws PrincipalNotFoundException {
        String adminUser = System.getProperty("com.ixnovia.repository.user", "admin");
        // The configured administrator's own password cannot be changed here. The check needs a
        // non-null username and throws UnsupportedOperationException before any session is opened.
        if (username.equals(adminUser))
            throw new UnsupportedOperationException("You can't change password for '" + adminUser + "'");
        try {
            SecuritySession session = openSession();
            adminLogin(session);
            try {
                // The inner finally logs out even if setPassword throws, and the outer finally
                // still detaches afterwards, so logout always comes before detach.
                session.getSecurityAdministrator().setPassword(username, newPassword);
            }
            finally {
                session.logout();
            }
            // Returns true whenever setPassword completes; there is no false path, because
            // failures arrive as exceptions.
            return true;
        } catch (NoSuchUserException e) {
            throw new PrincipalNotFoundException(e.getUser(), e);
        }
        finally {
            closeSession();
        }
    }



    /**
     * @ejb.interface-method
     */
    public boolean checkPassword(String username, String password) throws PrincipalNotFoundException {
        try {
            SecuritySession session = openSession();
            try {
                // A successful login with the supplied pair is the whole check, and no
                // administrator login takes place.
                session.login(username, password);
                return true;
            }
            catch (com.ixnovia.security.SecurityException e) {
                // A rejected password yields false, while an unknown user is reported as
                // PrincipalNotFoundException, so callers can tell the two cases apart.
                return false;
            }
            catch (NoSuchUserException e) {
                throw new PrincipalNotFoundException(e.getUser(), e);
            }
        }
        finally {
            closeSession();
        }
    }

    /**
     * @ejb.interface-method
     */
    public String ping() {
        // Needs a context from setSessionContext; the reply embeds the caller principal's name.
        return "Hello World! UserTree is alive! principal is " + ctx.getCallerPrincipal().getName();
    }


    /**
     * Usual ejb-method.
     *
     * @ejb.interface-method
     */
    public void ejbRemove() {

    }

    /**
     * Usual ejb-method.
     *
     * @ejb.interface-method
     */
    public void ejbActivate() {

    }


    /**
     * Usual ejb-method.
     *
     * @ejb.interface-method
     */
    public void ejbPassivate() {

    }

    /**
     * Usual ejb-method.
     */
    public void unsetSessionContext() {
        Log.deb("UserTree unset sessioncontext");
        // After this, methods that read ctx fail until setSessionContext runs again.
        ctx = null;
    }

    /**
     * Returns the name of the caller principal.
     *
     * @return caller principal name
     * @ejb.interface-method
     */
    public String getCurrentPrincipal() {
        return ctx.getCallerPrincipal().getName();
    }

    /**
     * Does nothing.
     *
     * @param username username
     * @param password password
     * @throws javax.ejb.FinderException
     * @throws com.ixnovia.security.SecurityException
     *
     */
    public void tryAuthentication(String username, String password) throws FinderException, com.ixnovia.security.SecurityException {

    }

    /**
     * Counterpart of openSession, called from every finally block so the repository is detached on
     * success and on failure alike.
     */
    private void closeSession() {
        RepositoryController.detach();
    }
}
