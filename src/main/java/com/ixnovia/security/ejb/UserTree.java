package com.ixnovia.security.ejb;

import com.ixnovia.security.Identity;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Properties;

import javax.ejb.EJBObject;
import javax.ejb.FinderException;

/**
 * UserTree, remote access point for user information
 * held by the repository security system.
 * <p/>
 * Gives access to principals, their roles, identities,
 * properties and passwords.
 */
public interface UserTree extends EJBObject {

    /**
     * Name under which this bean is looked up in JNDI.
     */
    public static final String USER_TREE_JNDI_NAME = "UserTreeBean";

    /**
     * Returns the principal chain of the given principal.
     *
     * @param princ name of the principal
     * @return list of principals
     * @throws RemoteException
     * @throws PrincipalNotFoundException if principal with given name is not found in directory
     */
    public List getPrincipalChain(String princ) throws RemoteException, PrincipalNotFoundException;

    /**
     * Returns list of roles (roles' names) of the supplied principal.
     * If the principal is null, the caller principal is used.
     *
     * @param princ - name of the principal
     * @return list of roles
     * @throws RemoteException
     * @throws PrincipalNotFoundException if principal with given name is not found in directory
     */
    public List getPrincipalsRoles(String princ) throws RemoteException, PrincipalNotFoundException;

    /**
     * Returns the identity of the supplied principal.
     * If the principal is null, the caller principal is used.
     *
     * @param princ name of the principal
     * @return identity for supplied principal
     * @throws RemoteException          network error
     * @throws PrincipalNotFoundException if principal is not found in the directory
     */
    public Identity getIdentity(String princ) throws RemoteException, PrincipalNotFoundException;


    /**
     * Return email address of supplied principal, defined
     * in his permanent =Identity=.
     *
     * @param princ name of the principal
     * @return email address
     * @throws RemoteException          network error
     * @throws PrincipalNotFoundException if principal is not found in the directory
     */
    public String getPrincipalsEmail(String princ) throws RemoteException, PrincipalNotFoundException;


    /**
     * Returns first name of the given user.
     * Defined inside his permanent =Identity=.
     * <p/>
     * analogy -- getPrincipalsEmail
     */
    public String getPrincipalsUserName(String princ) throws RemoteException, PrincipalNotFoundException;

    /**
     * Returns the properties of the given user's permanent Identity.
     *
     * @param princ principal name
     * @return returns properties of given user
     * @throws RemoteException
     * @throws PrincipalNotFoundException
     */
    public Properties getPrincipalsProperties(String princ) throws RemoteException, PrincipalNotFoundException;


    /**
     * Returns last name of the given user.
     * Defined inside his permanent =Identity=.
     * <p/>
     * analogy -- getPrincipalsEmail
     */
    public String getPrincipalsUserSurname(String princ) throws RemoteException, PrincipalNotFoundException;

    /**
     * Returns the name of the caller principal.
     *
     * @return caller principal name
     * @throws RemoteException network error
     */
    public String getCurrentPrincipal() throws RemoteException;


    /**
     * Returns a fixed greeting followed by the caller principal name. It opens no repository
     * session, so it shows only that the bean is reachable and which principal the container
     * reports for the caller. Unlike the lookup methods, it declares nothing beyond
     * RemoteException.
     */
    public String ping() throws RemoteException;

    /**
     * Tries to authenticate the given user.
     *
     * @param user    username
     * @param passwd  password
     * @throws RemoteException
     * @throws FinderException if the user is not found
     */
    public void tryAuthentication(
            String user,
            String passwd)
            throws RemoteException, FinderException;

    /**
     * Match the user name in the directory.
     *
     * @param user username
     * @return true if user exists in directory
     * @throws RemoteException network error
     * @throws PrincipalNotFoundException
     */
    public boolean userExists(String user) throws RemoteException, PrincipalNotFoundException;


    /**
     * Check the password of supplied user.
     *
     * @param username - user name
     * @param password - password
     * @return true - if everything ok, otherwise - false
     * @throws RemoteException
     * @throws PrincipalNotFoundException
     */
    public boolean checkPassword(String username, String password) throws RemoteException, PrincipalNotFoundException;


    /**
     * Changes the password of the given user.
     *
     * @param username    user name
     * @param newPassword new users password
     * @return true if operation is successfully
     * @throws RemoteException           network error
     * @throws PrincipalNotFoundException if principal is not found in the directory
     */
    public boolean changePassword(String username, String newPassword) throws RemoteException, PrincipalNotFoundException;


    /**
     * Returns names of all users.
     *
     * @return users list
     * @throws RemoteException           network error
     * @throws PrincipalNotFoundException if principal is not found in the directory
     */
    public List getAllUsersPrincipalsList() throws RemoteException, PrincipalNotFoundException;



    /**
     * Returns names of all users that have the given role.
     *
     * @return users list
     * @throws RemoteException           network error
     * @throws PrincipalNotFoundException if principal is not found in the directory
     */
    public List getAllUsersPrincipalsbyRole(String roleName) throws RemoteException, PrincipalNotFoundException;

}
