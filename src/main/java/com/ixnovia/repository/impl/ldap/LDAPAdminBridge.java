/*
 * Stores users and roles for an admin bridge in an LDAP directory, reached through LdapApi with
 * the service account from the configuration. A user is found by a one-level search of each
 * configured users root, matching the name against any configured naming attribute; a role is the
 * entry "cn=<role>,<rolesRoot>", and some settings sit on the roles root entry itself. Every
 * public operation resolves a DN and then goes through a few generic helpers that read, replace,
 * add or remove attribute values. Those helpers keep four in-memory caches guarded by cacheLock.
 * Property namespaces map through ns2prop to attributes that each hold a whole XML document, read
 * and rewritten through XMLProperties.
 */
package com.ixnovia.repository.impl.ldap;

import com.ixnovia.active.ActiveSession;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.Service;
import com.ixnovia.active.ServiceConfiguration;
import com.ixnovia.ldap.LdapApi;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.AdminBridge;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.xml.xmlprop.IOManager;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPAdminBridge implements AdminBridge, Service {

    public static final String ARBITRARY_PROPERTIES_NS = "com.ixnovia.security.arbitraryProperties";
    private final LDAPAdminBridgeConfig bconf;

    /**
     * Directory client built once in the constructor from the JNDI environment; every read,
     * search, bind and modification in this class goes through it.
     */
    final LdapApi ldap;

    public final static String ENABLED_ATTR = "plaantEnabled"; // defaults to TRUE
    public final static String SECURITY_PROPERTIES_ATTR = "plaantSecurityProperties";
    public final static String ARBITRARY_PROPERTIES_ATTR = "plaantArbitraryProperties";
    public final static String ROLES_ATTR = "plaantRoles";
    public final static String DEFAULT_ROLE_ATTR = "plaantDefaultRole";
    public final static String DEFAULT_DEFAULT_ROLE_ATTR = "plaantDefaultDefaultRole";//on Roles StartPoint
    public final static String IS_ADMIN_ATTR = "plaantIsAdmin";
    private final static String SUPERVISOR_OF_ATTR = "plaantSupervisorOf";

    /**
     * DN of the roles container; each role DN is formed by prefixing "cn=<role>," to it.
     */
    private final String rolesRoot;
    /**
     * Containers searched one level deep for users; getUserDN requires exactly one match across
     * all of them together.
     */
    private final List<String> usersRoots;
    /**
     * Attribute names compared against the user name in getUserDN; they are joined with OR, so a
     * match on any one of them finds the user.
     */
    private final List<String> userRNs;

    /**
     * Maps a property namespace to the attribute holding its XML document; a namespace missing
     * here makes every property method throw RuntimeException.
     */
    private final Map<String, String> ns2prop = new HashMap<String, String>();

    /**
     * Last fallback role name, used when the roles root carries no DEFAULT_DEFAULT_ROLE_ATTR
     * value.
     */
    private final static String DEFAULT_DEFAULT_DEFAULT_ROLE = "DefaultDefaultDefaultRole";

    // Cache: username -> DN
    private final Map<String, String> nameCache;
    // Cache: parent DN -> Set (String)
    private final Map<String, Set> childrenNamesCache ;
    /**
     * DN -> attribute -> first value; a stored null means the attribute was absent, so absent
     * attributes are not queried again.
     */
    private final Map<String, Map<String, String>> singleAttrCache;
    /**
     * DN -> attribute -> all values as a set; the cached set is the same instance returned to
     * callers of getMultiAttribute.
     */
    private final Map<String, Map<String, Set>> multiAttrCache;

    /**
     * Guards all four caches. Entries are dropped only by createRole and removeRole, so the rest
     * live as long as this bridge.
     */
    private final Object cacheLock = new Object();
    /**
     * When false, each cache helper returns early and every lookup goes to the directory, though
     * the maps are still created.
     */
    private boolean useCache = true;

    /**
     * The session argument is not used; the configuration must be an LDAPAdminBridgeConfig or the
     * cast throws ClassCastException.
     */
    public LDAPAdminBridge(ActiveSession session, ServiceConfiguration conf) throws NamingException {
        this((LDAPAdminBridgeConfig) conf);
    }

    /**
     * The flag is assigned after the main constructor runs, so nothing in that constructor is
     * affected by it.
     */
    public LDAPAdminBridge(LDAPAdminBridgeConfig conf, boolean useCache) throws NamingException {
        this(conf);

        this.useCache = useCache;
    }

    public LDAPAdminBridge(LDAPAdminBridgeConfig conf) throws NamingException {
        ns2prop.put("com.ixnovia.security.config", SECURITY_PROPERTIES_ATTR);
        ns2prop.put(ARBITRARY_PROPERTIES_NS, ARBITRARY_PROPERTIES_ATTR);

        nameCache = new HashMap<String, String>();
        childrenNamesCache = new HashMap<String, Set>();
        singleAttrCache = new HashMap<String, Map<String, String>>();
        multiAttrCache = new HashMap<String, Map<String, Set>>();

        bconf = conf;
        usersRoots = bconf.getUsersRoots();
        rolesRoot = bconf.getRolesRoot();
        userRNs = bconf.getUserRNs();
        // Added after the two built-in entries, so a configured namespace with the same key
        // replaces the built-in attribute name.
        ns2prop.putAll(bconf.getNsMap());

        Hashtable<Object, Object> env = new Hashtable<Object, Object>();

        env.put(Context.INITIAL_CONTEXT_FACTORY, bconf.getContextFactory());
        env.put(Context.SECURITY_AUTHENTICATION, bconf.getAuthMethod());

        env.put(Context.PROVIDER_URL, bconf.getUrl());

        // For LDAPS URLs, the configured socket factory class is passed through the JNDI LDAP
        // provider's socket-factory property.
        if (LdapApi.checkLDAPS(bconf.getUrl()))
            env.put("java.naming.ldap.factory.socket", bconf.getSocketFactory());

        env.put(Context.SECURITY_PRINCIPAL, bconf.getUser());
        env.put(Context.SECURITY_CREDENTIALS, bconf.getPassword());

        ldap = new LdapApi(env);
    }

    public void initialize(RepositoryHandler session, UserCredentials uc) {
        //NO OP
    }

    /**
     * A missing attribute means enabled; otherwise Boolean.parseBoolean ignores case, so the
     * stored "TRUE" reads as true and any other text as false.
     */
    public boolean isIdentityEnabled(String id) throws NoSuchUserException {
        String val = getUserAttribute(id, ENABLED_ATTR);

        if (val == null)
            return true;

        return Boolean.parseBoolean(val);
    }

    /**
     * Writes "TRUE" or "FALSE", the uppercase form used for every boolean attribute in this class.
     */
    public void setIdentityEnabled(String user, boolean enabled) throws NoSuchUserException {
        setUserAttribute(user, ENABLED_ATTR, ("" + enabled).toUpperCase());
    }

    /**
     * The built-in fallback role name counts as enabled with no lookup, because
     * getDefaultDefaultRole can return it without any entry existing for it.
     */
    public boolean isRoleEnabled(String role) throws NoSuchRoleException {
        if (DEFAULT_DEFAULT_DEFAULT_ROLE.equals(role))
            return true;

        String val = getRoleAttribute(role, ENABLED_ATTR);

        if (val == null)
            return true;

        return Boolean.parseBoolean(val);
    }

    public void setRoleEnabled(String role, boolean enabled) {
        setRoleAttribute(role, ENABLED_ATTR, ("" + enabled).toUpperCase());
    }

    public void addRoleToIdentity(String user, String role) throws NoSuchRoleException, NoSuchUserException {
        addUserAttribute(user, ROLES_ATTR, role);
    }

    public void removeRoleFromIdentity(String user, String role) throws NoSuchRoleException, NoSuchUserException {
        removeUserAttribute(user, ROLES_ATTR, role);
    }

    public String getDefaultDefaultRole() {
        String defdef = getRolesAttribute(DEFAULT_DEFAULT_ROLE_ATTR);

        if (defdef == null)
            defdef = DEFAULT_DEFAULT_DEFAULT_ROLE;

        return defdef;
    }

    public void setDefaultDefaultRole(String role) {
        setRolesAttribute(DEFAULT_DEFAULT_ROLE_ATTR, role);
    }

    /**
     * An absent attribute gives parseBoolean(null), which is false, so roles are non-admin unless
     * they are flagged.
     */
    public boolean isAdminRole(String role) throws NoSuchRoleException {
        return Boolean.parseBoolean(getRoleAttribute(role, IS_ADMIN_ATTR));
    }

    public void setAdminRole(String role, boolean admin) {
        setRoleAttribute(role, IS_ADMIN_ATTR, ("" + admin).toUpperCase());
    }

    /**
     * Role names are the cn values of the direct children of the roles root, cached per root until
     * createRole or removeRole clears the entry.
     */
    public Set getAllRoles() {
        return getChildrenNames(rolesRoot);
    }

    public Set getSupervisedRoles(String role) throws NoSuchRoleException {
        return getRoleMultiAttribute(role, SUPERVISOR_OF_ATTR);
    }

    /**
     * Checks only that the name resolves to exactly one entry; no password is checked.
     */
    public boolean login(String user) throws NoSuchUserException {
        return identityExists(user);
    }

    /**
     * An empty password is refused before any bind, because LDAP treats a simple bind with an
     * empty password as an unauthenticated bind, which servers may accept. The user DN is then
     * resolved, and the bind with that DN and password decides the result.
     */
    public boolean login(String user, String pass) throws NoSuchUserException {
        if ("".equals(pass))
            return false;

        try {
            return ldap.authenticate(getUserDN(user), pass);
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Unions the cn values of the direct children of every users root, so a name present under two
     * roots appears once. Note that getUserDN matches on the userRNs attributes, not on cn.
     */
    public Set getAllIdentities() {
        Set res = new HashSet();
        
        for (String userRoot : usersRoots) {
            Set sres = getChildrenNames(userRoot);
            
            res.addAll(sres);
        }
        
        return res;
    }

    public boolean identityExists(String user) {
        try {
            getUserDN(user);
            return true;
        } catch (NoSuchUserException e) {
            return false;
        }
    }

    public String getDefaultRole(String user) throws NoSuchUserException {
        return getUserAttribute(user, DEFAULT_ROLE_ATTR);
    }

    public void setDefaultRole(String user, String role) throws NoSuchUserException, NoSuchRoleException {
        setUserAttribute(user, DEFAULT_ROLE_ATTR, role);
    }

    public void createIdentity(String user, String password, String defaultRole) throws NoSuchRoleException {
        throw new UnsupportedOperationException("Use some LDAP admin tool to create a user.");
    }

    public void removeIdentity(String user) {
        throw new UnsupportedOperationException("Use some LDAP admin tool to remove the user.");
    }

    public void createRole(String role, boolean adminRole) {
        try {
            BasicAttributes attrs = new BasicAttributes();

            attrs.put("cn", role);
            attrs.put("objectClass", "plaantRole");
            attrs.put(IS_ADMIN_ATTR, ("" + adminRole).toUpperCase());
            
            // The role entry is created with cn, objectClass plaantRole and the admin flag; the
            // children cache of the roles root is cleared only after creation succeeds.
            ldap.createEntry("cn=" + role + "," + rolesRoot, attrs);
            synchronized (cacheLock) {
                childrenNamesCache.remove(rolesRoot);
            }
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * On success, clears the roles-root listing and both attribute caches for the role DN, so a
     * role recreated under the same name is read fresh.
     */
    public void removeRole(String role) throws NoSuchRoleException {
        try {
            ldap.removeEntry("cn=" + role + "," + rolesRoot);
            synchronized (cacheLock) {
                childrenNamesCache.remove(rolesRoot);
                singleAttrCache.remove("cn=" + role + "," + rolesRoot);
                multiAttrCache.remove("cn=" + role + "," + rolesRoot);
            }
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    public void addSupervisedRole(String role, String srole) throws NoSuchRoleException {
        addRoleAttribute(role, SUPERVISOR_OF_ATTR, srole);
    }

    public void removeSupervisedRole(String role, String srole) throws NoSuchRoleException {
        removeRoleAttribute(role, SUPERVISOR_OF_ATTR, srole);
    }

    /**
     * Falls back in order: the user's multi-valued roles, then the user's default role, then the
     * roles-root default, then the built-in constant. For example, a user with no roles and no
     * default role on a root without a default gets {DefaultDefaultDefaultRole}.
     */
    public Set getIdentityRoles(String user) throws NoSuchUserException {
        Set roles = getUserMultiAttribute(user, ROLES_ATTR);

        if (roles.isEmpty()) {
            String dr = getDefaultRole(user);

            if (dr == null)
                dr = getDefaultDefaultRole();

            // Copies before adding because the empty set may be the instance held in
            // multiAttrCache; adding to it directly would plant the fallback role in the cache.
            roles = new HashSet(roles);
            roles.add(dr);
        }

        return roles;
    }

    public void setPassword(String user, String pass) throws NoSuchUserException {
        throw new UnsupportedOperationException("Use some LDAP admin tool to set the password.");
    }

    /**
     * NoSuchUserException can only come from the user path of setEntityProperties, so with isUser
     * false the catch only satisfies the compiler.
     */
    public void setRoleProperty(String roleName, String namespace, String key, String value) {
        try {
            setEntityProperties(false, roleName, namespace, key, value);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e); // never happens
        }
    }

    public String getIdentityProperty(String identName, String namespace, String key) throws NoSuchUserException {
        return getEntityValue(true, identName, namespace, key);
    }

    public void setIdentityProperty(String identName, String namespace, String key, String value) throws NoSuchUserException {
        setEntityProperties(true, identName, namespace, key, value);
    }

    public String getRoleProperty(String roleName, String namespace, String key) {
        try {
            return getEntityValue(false, roleName, namespace, key);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the Properties stored under the "com.ixnovia.security.Properties" key of the document
     * in SECURITY_PROPERTIES_ATTR; it returns null when that attribute is absent or empty.
     */
    public Properties getIdentityInfo(String user) throws NoSuchUserException {
        return getEntityProperties(true, user, "com.ixnovia.security.config", "com.ixnovia.security.Properties" );
    }

    public void setIdentityInfo(String user, Properties props) throws NoSuchUserException {
        setEntityProperties(true, user, "com.ixnovia.security.config", "com.ixnovia.security.Properties", props );
    }

    public StringReader getIdentityPropsReader(String user, String namespace) throws NoSuchUserException {
        return getXMLPropsReader(true, user, namespace);
    }

    public StringWriter getIdentityPropsWriter(String user, String namespace) throws NoSuchUserException {
        return getXMLPropsWriter(true, user, namespace);
    }

    public StringReader getRolePropsReader(String role, String namespace) {
        try {
            return getXMLPropsReader(false, role, namespace);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e); // never happens
        }
    }

    public StringWriter getRolePropsWriter(String role, String namespace) {
        try {
            return getXMLPropsWriter(false, role, namespace);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e); // never happens
        }
    }

    /**
     * Resolves a user name to a single DN, consulting nameCache first. Only successful lookups are
     * cached, so an unknown name searches the directory again on every call. The lock is released
     * during the search, so two threads may search at once and both store the same DN.
     */
    String getUserDN(String user) throws NoSuchUserException {
        synchronized (cacheLock) {
            if (useCache && nameCache.containsKey(user))
                return nameCache.get(user);
        }

        try {
            StringBuffer filterSB = new StringBuffer();

            filterSB.append("(|");

            // With userRNs [uid, cn] and user "a*b", the filter becomes
            // "(|(uid=a\2ab)(cn=a\2ab))"; escaping keeps the name from adding wildcards or filter
            // terms.
            for (String rn : userRNs) {
                filterSB.append('(');
                filterSB.append(rn);
                filterSB.append('=');
                filterSB.append(escapeFilterValue(user));
                filterSB.append(')');
            }

            filterSB.append(")");

            String filter = filterSB.toString();
            List<String> userDNs = new ArrayList<String>();

            for (String userRoot : usersRoots) {
                try {
                    // ONELEVEL_SCOPE matches only direct children of each root, and only cn is
                    // requested because only the DN of each result is used.
                    NamingEnumeration<SearchResult> res = ldap.search(userRoot, filter, SearchControls.ONELEVEL_SCOPE, new String[]{"cn"});

                    while (res.hasMore()) {
                        SearchResult sr = res.next();

                        userDNs.add(sr.getNameInNamespace());
                    }
                } catch (NameNotFoundException e) {
                    // A users root that does not exist in the directory is skipped rather than
                    // failing the whole lookup.
                    continue; // check next user root
                }
            }

            // Zero matches gives NoSuchUserException. More than one match, whether under one root
            // or across roots, gives DuplicateUserException, so an ambiguous name is never
            // resolved to one of its entries.
            if (userDNs.isEmpty()) {
                throw new NoSuchUserException(user);
            } else if (userDNs.size() != 1) {
                throw new DuplicateUserException("Multiple users found for uid " + user + ": " + userDNs);
            }

            String res = userDNs.get(0);

            synchronized (cacheLock) {
                if (useCache)
                    nameCache.put(user, res);
            }

            return res;
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    // Escapes the characters that are special in an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        if (value == null)
            return null;

        StringBuilder sb = new StringBuilder(value.length());

        // Each character is handled once, so a backslash becomes \5c without the new backslash
        // being escaped again. For example, "a(b)" becomes "a\28b\29". Other characters, including
        // non-ASCII ones, pass through unchanged.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }

        return sb.toString();
    }

    // ================================
    //    Internal methods
    // ================================

    Properties getEntityProperties(boolean isUser, String entityName, String namespace, String key) throws NoSuchUserException {
        String nsAttr = ns2prop.get(namespace);

        if (nsAttr == null)
            throw new RuntimeException("No such attribute for namespace " + namespace);

        // The namespace is checked before any lookup, so an unmapped namespace fails even for an
        // unknown entity; a user lookup can still throw NoSuchUserException after that.
        String propsSrc = isUser ? getUserAttribute(entityName, nsAttr) : getRoleAttribute(entityName, nsAttr);
        return getXMLPropertiesProperties(propsSrc, key);
    }

    String getEntityValue(boolean isUser, String entityName, String namespace, String key) throws NoSuchUserException {
        String nsAttr = ns2prop.get(namespace);

        if (nsAttr == null)
            throw new RuntimeException("No such attribute for namespace " + namespace);

        String propsSrc = isUser ? getUserAttribute(entityName, nsAttr) : getRoleAttribute(entityName, nsAttr);
        return getXMLPropertiesValue(propsSrc, key);
    }

    StringReader getXMLPropsReader(boolean isUser, String entityName, String namespace) throws NoSuchUserException {
        String nsAttr = ns2prop.get(namespace);
        
        if (nsAttr == null)
            throw new RuntimeException("No such attribute for namespace " + namespace);

        String propsSrc = isUser ? getUserAttribute(entityName, nsAttr) : getRoleAttribute(entityName, nsAttr);

        // An absent attribute returns null instead of a reader over an empty string.
        if (propsSrc == null)
            return null;
        return new StringReader(propsSrc);
    }

    StringWriter getXMLPropsWriter(final boolean isUser, final String entityName, final String namespace) throws NoSuchUserException {
        String nsAttr = ns2prop.get(namespace);

        if (nsAttr == null)
            throw new RuntimeException("No such attribute for namespace " + namespace);

        // The directory is written only when the caller closes the writer: the whole buffered text
        // replaces the attribute, and nothing is stored if close is never called. The user DN is
        // resolved at close time, so a user removed in between causes a RuntimeException there.
        return new StringWriter() {
            @Override
            public void close() throws IOException {
                super.close();

                String propsSrc = toString();

                if (isUser) {
                    try {
                        setUserAttribute(entityName, nsAttr, propsSrc);
                    } catch (NoSuchUserException e) {
                        throw new RuntimeException(e); // if here, then the user existed and now does not - an exceptional situation anyway
                    }
                } else {
                    setRoleAttribute(entityName, nsAttr, propsSrc);
                }
            }
        };
    }

    /**
     * Read-modify-write of the whole XML document: fetch the current text, change one key, then
     * write the full text back with a REPLACE. A value that is not Properties must be a String, or
     * the cast throws ClassCastException.
     */
    void setEntityProperties(boolean isUser, String entityName, String namespace, String key, Object value) throws NoSuchUserException {
        String nsAttr = ns2prop.get(namespace);

        if (nsAttr == null)
            throw new RuntimeException("No such attribute for namespace " + namespace);

        String propsSrc = isUser ? getUserAttribute(entityName, nsAttr) : getRoleAttribute(entityName, nsAttr);

        if (value instanceof Properties)
            propsSrc = setXMLPropertiesValue(propsSrc, key, (Properties) value);
        else
            propsSrc = setXMLPropertiesValue(propsSrc, key, (String) value);

        if (isUser)
            setUserAttribute(entityName, nsAttr, propsSrc);
        else
            setRoleAttribute(entityName, nsAttr, propsSrc);
    }

    /**
     * XMLProperties reads the current text through the PropsIOManager and writes the changed
     * document back into it, so getSource returns the new text. If nothing is written, the input
     * comes back unchanged. Every XMLProperties failure is wrapped in a RuntimeException.
     */
    private String setXMLPropertiesValue(String propsSource, String key, Properties value) {
        try {
            PropsIOManager ioManager = new PropsIOManager(propsSource);
            XMLProperties props = new XMLProperties(ioManager);

            if (propsSource == null || "".equals(propsSource)) {
                props.clear();
            }

            props.setProperties(key, value);
            return ioManager.getSource();
        } catch (XMLProperties.CannotOpenReader e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.InvalidStructure e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotRead e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotOpenWriter e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotCloseWriter e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotWrite e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same flow as the Properties overload, but it sets a single string value under the key.
     */
    private String setXMLPropertiesValue(String propsSource, String key, String value) {
        try {
            PropsIOManager ioManager = new PropsIOManager(propsSource);
            XMLProperties props = new XMLProperties(ioManager);

            if (propsSource == null || "".equals(propsSource)) {
                props.clear();
            }

            props.setValue(key, value);
            return ioManager.getSource();
        } catch (XMLProperties.CannotOpenReader e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.InvalidStructure e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotRead e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotOpenWriter e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotCloseWriter e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotWrite e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Absent or empty text returns null before parsing, because PropsIOManager.openReader would
     * pass a null source to StringReader, which throws NullPointerException.
     */
    private String getXMLPropertiesValue(String propsSource, String key) {
        if (propsSource == null || "".equals(propsSource))
            return null;

        try {
            PropsIOManager ioManager = new PropsIOManager(propsSource);
            XMLProperties props = new XMLProperties(ioManager);

            if (propsSource == null) {
                props.clear();
            }

            return props.getValue(key);
        } catch (XMLProperties.MoreValuesInProperty e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotBrowse e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotOpenWriter e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotCloseWriter e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotWrite e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Same null and empty guard as getXMLPropertiesValue. Otherwise it returns the Properties
     * stored under the key, and a browse failure becomes a RuntimeException.
     */
    private Properties getXMLPropertiesProperties(String propsSource, String key) {
        if (propsSource == null || "".equals(propsSource))
            return null;

        PropsIOManager ioManager = new PropsIOManager(propsSource);
        XMLProperties props = new XMLProperties(ioManager);

        try {
            return props.getProperties(key);
        } catch (XMLProperties.CannotBrowse cb) {
            throw new RuntimeException(cb);
        }
    }

    /**
     * User-attribute helpers resolve the DN through getUserDN first, so each can throw
     * NoSuchUserException before touching the attribute.
     */
    private String getUserAttribute(String user, String attr) throws NoSuchUserException {
        return getSingleAttribute(getUserDN(user), attr);
    }

    private Set getUserMultiAttribute(String user, String attr) throws NoSuchUserException {
        return getMultiAttribute(getUserDN(user), attr);
    }

    private void setUserAttribute(String user, String attr, String value) throws NoSuchUserException {
        setAttributeValue(getUserDN(user), attr, value);
    }

    private void addUserAttribute(String user, String attr, String value) throws NoSuchUserException {
        addAttributeValue(getUserDN(user), attr, value);
    }

    private void removeUserAttribute(String user, String attr, String value) throws NoSuchUserException {
        removeAttributeValue(getUserDN(user), attr, value);
    }

    /**
     * Role helpers build the DN directly without a lookup, so an unknown role surfaces only as a
     * NamingException wrapped in a RuntimeException by the generic helper.
     */
    private String getRoleAttribute(String role, String attr) {
        return getSingleAttribute("cn=" + role + "," + rolesRoot, attr);
    }

    private Set getRoleMultiAttribute(String role, String attr) {
        return getMultiAttribute("cn=" + role + "," + rolesRoot, attr);
    }

    private void setRoleAttribute(String role, String attr, String value) {
        setAttributeValue("cn=" + role + "," + rolesRoot, attr, value);
    }

    private void addRoleAttribute(String role, String attr, String value) {
        addAttributeValue("cn=" + role + "," + rolesRoot, attr, value);
    }

    private void removeRoleAttribute(String role, String attr, String value) {
        removeAttributeValue("cn=" + role + "," + rolesRoot, attr, value);
    }

    /**
     * Operates on the roles root entry itself, which holds the bridge-wide default role.
     */
    private String getRolesAttribute(String attr) {
        return getSingleAttribute(rolesRoot, attr);
    }

    private void setRolesAttribute(String attr, String value) {
        setAttributeValue(rolesRoot, attr, value);
    }

    // ========================
    //   LDAP internal methods
    // ========================

    private void addValueToMultiAttrCache(String dn, String attr, String value) {
        // Runs after a successful ADD. If the DN has no subcache yet, getMultiAttribute reloads it
        // from the directory, which already includes the new value. That call re-enters cacheLock,
        // which is allowed because Java monitors are reentrant.
        synchronized (cacheLock) {
            if (!useCache) return;

            Map<String, Set> attrsForDN = multiAttrCache.get(dn);

            if (attrsForDN == null) {
                getMultiAttribute(dn, attr); // populate the subcache
                attrsForDN = multiAttrCache.get(dn);
            }

            Set values = attrsForDN.get(attr);

            if (values == null)
                attrsForDN.put(attr, values = new HashSet());

            values.add(value);
        }
    }

    /**
     * If the DN has no subcache, the reload reads the directory after the removal, so the later
     * remove simply finds nothing to take out.
     */
    private void removeValueFromMultiAttrCache(String dn, String attr, String value) {
        synchronized (cacheLock) {
            if (!useCache) return;

            Map<String, Set> attrsForDN = multiAttrCache.get(dn);

            if (attrsForDN == null) {
                getMultiAttribute(dn, attr); // populate the subcache
                attrsForDN = multiAttrCache.get(dn);
            }

            Set values = attrsForDN.get(attr);

            if (values != null)
                values.remove(value);
        }
    }

    /**
     * Replaces the whole value set for the attribute, creating the DN's map on first use.
     */
    private void putToMultiAttrCache(String dn, String attr, Set values) {
        synchronized (cacheLock) {
            if (!useCache) return;

            Map<String, Set> attrsForDN = multiAttrCache.get(dn);

            if (attrsForDN == null)
                multiAttrCache.put(dn, attrsForDN = new HashMap());

            attrsForDN.put(attr, values);
        }
    }

    /**
     * Stores null as a real entry so a known-absent attribute is served from the cache.
     */
    private void putToSingleAttrCache(String dn, String attr, String value) {
        synchronized (cacheLock) {
            if (!useCache) return;

            Map<String, String> attrsForDN = singleAttrCache.get(dn);

            if (attrsForDN == null)
                singleAttrCache.put(dn, attrsForDN = new HashMap());

            attrsForDN.put(attr, value);
        }
    }

    /**
     * The boolean reports a cache hit and value[0] carries the result; this separates "cached as
     * empty or null" from "not cached".
     */
    private boolean getFromMultiAttrCache(String dn, String attr, Set[] value) {
        synchronized (cacheLock) {
            if (!useCache) return false;

            if (!multiAttrCache.containsKey(dn))
                return false;

            Map<String, Set> attrsForDN = multiAttrCache.get(dn);

            if (!attrsForDN.containsKey(attr))
                return false;

            value[0] = attrsForDN.get(attr);
            return true;
        }
    }

    private boolean getFromSingleAttrCache(String dn, String attr, String[] value) {
        synchronized (cacheLock) {
            if (!useCache) return false;
            if (!singleAttrCache.containsKey(dn))
                return false;

            Map<String, String> attrsForDN = singleAttrCache.get(dn);

            if (!attrsForDN.containsKey(attr))
                return false;

            value[0] = attrsForDN.get(attr);
            return true;
        }
    }

    /**
     * Collects every value of the attribute into a set and caches it, including the empty set when
     * the attribute is absent. The values are the raw objects JNDI returns, so they are not
     * necessarily Strings.
     */
    private Set getMultiAttribute(String dn, String attr) {
        Set[] resa = new Set[1];

        if (getFromMultiAttrCache(dn, attr, resa))
            return resa[0];

        try {
            Set res = new HashSet();

            Attributes attrs = ldap.getAttributes(dn, new String[]{attr});

            Attribute at = attrs.get(attr);

            if (at == null) {
                putToMultiAttrCache(dn, attr, res); // cache empty
                return res;
            }

            for (NamingEnumeration vals = at.getAll(); vals.hasMore();) {
                Object v = vals.next();

                res.add(v);
            }

            putToMultiAttrCache(dn, attr, res);

            return res;
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns only the first value, converted with toString(). An absent attribute, or one with no
     * values, is cached and returned as null.
     */
    private String getSingleAttribute(String dn, String attr) {
        String[] resa = new String[1];
        
        if (getFromSingleAttrCache(dn, attr, resa))
            return resa[0];
        
        try {
            Attributes attrs = ldap.getAttributes(dn, new String[]{attr});
            Attribute at = attrs.get(attr);
            
            if (at == null) {
                putToSingleAttrCache(dn, attr, null); // cache empty
                return null;
            }
            
            NamingEnumeration vals = at.getAll();
            
            if (vals.hasMore()) {
                String res = vals.next().toString();
                
                putToSingleAttrCache(dn, attr, res);
                return res;
            } else {
                putToSingleAttrCache(dn, attr, null); // cache empty
                return null;
            }
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the set of cn values of the entry's direct children; children without a cn are
     * skipped. The cached set is returned directly, and the lock is not held during the directory
     * call.
     */
    private Set getChildrenNames(String dn) {
        synchronized (cacheLock) {
            if (useCache && childrenNamesCache.containsKey(dn))
                return childrenNamesCache.get(dn);
        }
        
        try {
            Set children = new HashSet();
            NamingEnumeration<SearchResult> res = ldap.getChildren(dn, new String[]{"cn"});

            while (res.hasMore()) {
                SearchResult sr = res.next();
                Attribute cn = sr.getAttributes().get("cn");
                
                if (cn != null) {
                    children.add(cn.get());
                }
            }

            synchronized (cacheLock) {
                if (useCache)
                    childrenNamesCache.put(dn, children);
            }

            return children;
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * REPLACE drops every existing value and keeps only this one. After success, only the
     * single-value cache is updated; the multi-value cache for the same DN and attribute is left
     * as it was.
     */
    private void setAttributeValue(String dn, String attr, String value) {
        try {
            Attribute attribute = new BasicAttribute(attr, false);

            attribute.add(value);

            ModificationItem mitem = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attribute);

            ldap.modifyAttributes(dn, new ModificationItem[]{mitem});

            putToSingleAttrCache(dn, attr, value);
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * ADD appends one value to a multi-valued attribute. The directory rejects a value that is
     * already present, and that error reaches the caller as a RuntimeException with the cache
     * unchanged.
     */
    private void addAttributeValue(String dn, String attr, String value) {
        try {
            Attribute attribute = new BasicAttribute(attr, false);

            attribute.add(value);

            ModificationItem mitem = new ModificationItem(DirContext.ADD_ATTRIBUTE, attribute);

            ldap.modifyAttributes(dn, new ModificationItem[]{mitem});

            addValueToMultiAttrCache(dn, attr, value);
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * REMOVE with an explicit value deletes only that value. The directory reports an error if the
     * value is not present, and the cache is updated only after the removal succeeds.
     */
    private void removeAttributeValue(String dn, String attr, String value) {
        try {
            Attribute attribute = new BasicAttribute(attr, false);

            attribute.add(value);

            ModificationItem mitem = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attribute);

            ldap.modifyAttributes(dn, new ModificationItem[]{mitem});

            removeValueFromMultiAttrCache(dn, attr, value);
        } catch (NamingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * In-memory IOManager that lets XMLProperties read from a string and write into a string.
     */
    private static class PropsIOManager implements IOManager {

        private String propsSource;

        public PropsIOManager(String propsSource) {
            this.propsSource = propsSource;
        }

        public Reader openReader() throws RepositoryUtils.XMLProps_CannotOpenAnnotationDocumentForRead {
            return new StringReader(propsSource);
        }

        /**
         * The new text becomes visible through getSource only once XMLProperties closes the
         * writer.
         */
        public Writer openWriter() throws RepositoryUtils.XMLProps_CannotOpenAnnotationDocumentForWrite {
            return new StringWriter() {
                @Override
                public void close() throws IOException {
                    super.close();
                    propsSource = toString();
                }
            };
        }

        public String getSource() {
            return propsSource;
        }
    }

    /**
     * The lifecycle methods do nothing: the directory client is built in the constructor, and
     * there is no background work to start, stop, pause or resume.
     */
    public void start() throws Exception {
    }

    public void stop() throws Exception {
    }

    public void pause() throws Exception {
    }

    public void resume() throws Exception {
    }

    /**
     * Reports RUNNING unconditionally, since no lifecycle state is tracked.
     */
    public int getState() {
        return RUNNING;
    }

    public ExecutableActivity[] getActivities() {
        return new ExecutableActivity[]{};
    }

    public ServiceConfiguration getConfig() {
        return bconf;
    }

    public String getAlias() {
        return "LDAP Security Bridge";
    }

    public String getName() {
        return "LDAP Security Bridge";
    }

    public String getDescription() {
        return "LDAP Security Bridge";
    }

    /**
     * Uses the AdminBridge interface name as the service id, not this class's name.
     */
    public String getId() {
        return AdminBridge.class.getName();
    }
}
