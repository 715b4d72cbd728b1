package com.ixnovia.ldap;

import java.util.Hashtable;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

/**
 * Thin access to an LDAP directory over JNDI (the JDK's com.sun.jndi.ldap.LdapCtxFactory by
 * default). The environment names the server (java.naming.provider.url, without a base DN, so
 * that every name given here is a full DN), the bind of the directory account used for all reads
 * and writes, and for ldaps URLs the socket factory (java.naming.ldap.factory.socket).
 */
public class LdapApi {

    /**
     * Kept so that authenticate can copy it. The directory account's credentials are replaced only
     * in that copy.
     */
    private final Hashtable<Object, Object> env;

    /**
     * One context is shared by all callers, and a JNDI context is not guaranteed to be
     * thread-safe, so every use below locks on it.
     */
    private final DirContext ctx;

    /**
     * Binds to the directory with the account named in the environment.
     *
     * @param env the JNDI environment
     * @throws NamingException when the server cannot be reached or refuses the bind
     */
    public LdapApi(Hashtable<Object, Object> env) throws NamingException {
        this.env = env;
        this.ctx = new InitialDirContext(env);
    }

    /**
     * Tells whether the URL asks for LDAP over SSL (ldaps scheme).
     *
     * @param url the provider URL
     * @return true for an ldaps URL
     */
    public static boolean checkLDAPS(String url) {
        return url != null && url.trim().toLowerCase().startsWith("ldaps:");
    }

    /**
     * Checks a password by a bind of its own as the given DN; the directory account's context
     * stays as it is.
     *
     * @param dn the DN of the entry to bind as
     * @param pw the password
     * @return true when the directory accepts the bind, false when it refuses the credentials
     * @throws NamingException on any other failure
     */
    public boolean authenticate(String dn, String pw) throws NamingException {
        // an empty password would make a simple bind an unauthenticated (anonymous) one
        if (pw == null || pw.length() == 0)
            return false;

        // A copy, so the shared environment keeps the directory account's principal and
        // credentials.
        Hashtable<Object, Object> uenv = new Hashtable<Object, Object>(env);

        uenv.put(Context.SECURITY_PRINCIPAL, dn);
        uenv.put(Context.SECURITY_CREDENTIALS, pw);

        try {
            // The bind happens when the context is built. It is closed at once because only
            // success matters. A server that cannot be reached is not an AuthenticationException
            // and propagates.
            new InitialDirContext(uenv).close();
            return true;
        } catch (AuthenticationException e) {
            return false;
        }
    }

    /**
     * Adds an entry.
     *
     * @param dn the DN of the new entry
     * @param attrs its attributes, object classes included
     * @throws NamingException when the directory refuses the entry
     */
    public void createEntry(String dn, Attributes attrs) throws NamingException {
        synchronized (ctx) {
            // The context returned for the new entry is closed at once so it is not left open.
            ctx.createSubcontext(new LdapName(dn), attrs).close();
        }
    }

    /**
     * Deletes a leaf entry.
     *
     * @param dn the DN of the entry
     * @throws NamingException when the directory refuses the deletion
     */
    public void removeEntry(String dn) throws NamingException {
        synchronized (ctx) {
            // The directory refuses to delete an entry that still has children.
            ctx.destroySubcontext(new LdapName(dn));
        }
    }

    /**
     * Searches below a base DN. A base that does not exist ends in NameNotFoundException.
     *
     * @param base the DN to search from
     * @param filter an RFC 4515 filter
     * @param scope SearchControls.OBJECT_SCOPE, ONELEVEL_SCOPE or SUBTREE_SCOPE
     * @param attrs the attributes to return, null for all
     * @return the entries found, each with its full DN as name in namespace
     * @throws NamingException on a failed search
     */
    public NamingEnumeration<SearchResult> search(String base, String filter, int scope, String[] attrs)
            throws NamingException {
        // Count limit 0 and time limit 0 set no client-side limit; server limits still apply.
        // Results carry attributes only, not objects, and links are not dereferenced.
        SearchControls sc = new SearchControls(scope, 0, 0, attrs, false, false);

        synchronized (ctx) {
            // An LdapName is passed so that a '/' in a DN is not read as a composite-name
            // separator. The lock covers only starting the search; the enumeration is iterated
            // outside it.
            return ctx.search(new LdapName(base), filter, sc);
        }
    }

    /**
     * Reads attributes of one entry.
     *
     * @param dn the DN of the entry
     * @param ids the attributes to read, null for all
     * @return the attributes the entry holds among those asked for
     * @throws NamingException when the entry does not exist or cannot be read
     */
    public Attributes getAttributes(String dn, String[] ids) throws NamingException {
        synchronized (ctx) {
            return ctx.getAttributes(new LdapName(dn), ids);
        }
    }

    /**
     * Lists the entries right below a DN.
     *
     * @param dn the parent DN
     * @param attrs the attributes to return for each child
     * @return the children
     * @throws NamingException on a failed search
     */
    public NamingEnumeration<SearchResult> getChildren(String dn, String[] attrs) throws NamingException {
        // objectClass=* matches every entry, so all children are returned.
        return search(dn, "(objectClass=*)", SearchControls.ONELEVEL_SCOPE, attrs);
    }

    /**
     * Applies modifications to one entry, all or none.
     *
     * @param dn the DN of the entry
     * @param mods the modifications
     * @throws NamingException when the directory refuses them
     */
    public void modifyAttributes(String dn, ModificationItem[] mods) throws NamingException {
        synchronized (ctx) {
            // An LDAP modify applies to one entry as a whole, hence all or none.
            ctx.modifyAttributes(new LdapName(dn), mods);
        }
    }
}
