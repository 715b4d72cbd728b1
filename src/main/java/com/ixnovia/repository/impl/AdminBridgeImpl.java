/*
 * Stores the users and roles of a repository under a "/.security" folder and mirrors them in two
 * in-memory maps. Each role is a folder under "roles" whose ".link" children name the roles it
 * supervises. Each user is a folder under "users" whose children name its roles. Per-entry
 * settings live as properties in the "com.ixnovia.security.config" namespace. initialize must run
 * first: it keeps the session, builds a fresh tree when needed, then loads the default role and
 * both maps. Most mutators write the repository first and then refresh the cached entry; most
 * readers answer from the cache, and checked failures are mostly rethrown unchecked.
 */
package com.ixnovia.repository.impl;

import com.ixnovia.marshalling.MarshallingException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.objects.AnnotatedObjectFactory;
import com.ixnovia.metadata.Annotated;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryFolder;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.SecurityUtils;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.util.Base64;
import com.ixnovia.util.xml.xmlprop.XMLProperties;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This class performs all security-related operations on the document tree.<br> Use it to provide user/role mappings.
 */
public class AdminBridgeImpl implements AdminBridge {
    /**
     * Used only to warn which default role a freshly built tree starts with.
     */
    private static final Logger Log = Logger.getLogger(AdminBridgeImpl.class.getName());

    /**
     * Name of a placeholder document holding one zero byte, put into each role and user folder as
     * it is loaded; the loaders skip it by a case-insensitive name match.
     */
    public static final String CVSDUMMY = ".cvsdummy";

    /**
     * Set by initialize and used by every path lookup under "/.security", so no other method works
     * before initialize has run.
     */
    private RepositoryHandler session;

    // <role.name(String), Set<role.name(String)>>
    final Map roles = new LinkedHashMap();

    // <user.name(String), Set<role.name(String)>>
    final Map users = new LinkedHashMap();

    /**
     * Cached text of "/.security/defaultRole", read by init or set by setDefaultDefaultRole; users
     * without a stored default role fall back to it.
     */
    private String defDefRole;

    /**
     * Loads the security tree, or builds a new one if it is missing or incomplete. The tree counts
     * as usable only when both "roles" and "users" are folders holding at least one entry.
     * Otherwise both folders are created (existing ones are reused), the credentials' role (or "admin" when that role is null
     * or empty) becomes an admin role and the default role, and the credentials' user is created
     * with that role. IO and missing-role failures are rethrown unchecked.
     */
    public void initialize(RepositoryHandler session, UserCredentials credentials) {
        this.session = session;

        try {
            // A non-folder document named ".security" is rejected rather than replaced.
            RepositoryDocument securityDoc = session.getRootFolder().getDocument(".security");
            if (securityDoc != null && !(securityDoc instanceof RepositoryFolder)) {
                throw new IllegalStateException("there is a document named .security");
            }
            boolean reset = false;
            if (securityDoc != null) {
                RepositoryDocument roles = ((RepositoryFolder) securityDoc).getDocument("roles");
                RepositoryDocument users = ((RepositoryFolder) securityDoc).getDocument("users");
                if (roles == null || !(roles instanceof RepositoryFolder)
                    || ((RepositoryFolder) roles).getDocuments().length == 0) {
                    reset = true;
                }
                if (users == null || !(users instanceof RepositoryFolder)
                    || ((RepositoryFolder) users).getDocuments().length == 0) {
                    reset = true;
                }
            } else {
                reset = true;
            }
            if (!reset) {
                // default security configuration exists
                init();
            } else {
                // new configuration
                session.createFolder("/.security/roles", true);
                session.createFolder("/.security/users", true);

                String adminRole;
                if (null != credentials.getRole() && !"".equals(credentials.getRole())) {
                    adminRole = credentials.getRole();
                } else {
                    adminRole = "admin";
                }
                // The default role document is written before init runs, so initDefaultDefaultRole
                // reads back the same name instead of falling back to "admin".
                RepositoryDocument drd = session.createDocument("/.security/defaultRole", true);
                RepositoryUtils.setContent(drd, adminRole, "UTF-8");
                Log.warning("The default role for new users is " + adminRole + ". Edit '/.security/defaultRole' "
                    + "document in order to set another default role.");

                // The role folder must exist before createIdentity, because createDefaultRoleLink
                // throws NoSuchRoleException when the default role folder is missing.
                createRole(adminRole, true);
                // This caches the new user through loadUser; the following init then reloads both
                // maps from the tree, and put replaces entries that have the same keys.
                createIdentity(credentials.getName(), credentials.getPassword(), adminRole);

                init();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchRoleException e) {
            throw new RuntimeException(e);
        }
    }

    private void init() throws IOException {
        // The cast relies on "/.security" being a folder, which initialize checks or creates
        // before calling here.
        RepositoryFolder baseFolder = (RepositoryFolder) session.getDocument("/.security");

        checkIntegrity();

        // Must come before loadUsers: a user folder without a stored DefaultRole falls back to
        // getDefaultDefaultRole, which would still be null otherwise.
        initDefaultDefaultRole();

        loadRoles(baseFolder);
        loadUsers(baseFolder);
    }

    private void checkIntegrity() {
    }

    /**
     * Reads the default role document into defDefRole; when the document is absent it is created
     * holding "admin", so defDefRole is set after this either way.
     */
    private void initDefaultDefaultRole() {
        try {
            RepositoryDocument defaultRoleDoc = session.getDocument("/.security/defaultRole");
            if (defaultRoleDoc == null) {
                setDefaultDefaultRole("admin");
            } else {
                defDefRole = RepositoryUtils.readString(defaultRoleDoc);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An IsEnabled annotation is only present when the user's folder stores that property; without
     * it the user counts as enabled, so a user never touched by setIdentityEnabled reports true.
     */
    public boolean isIdentityEnabled(String id) throws NoSuchUserException {
        Annotated userObj = (Annotated) users.get(id);
        if (userObj == null) {
            throw new NoSuchUserException(id);
        }
        Object annotation = userObj.getAnnotation("com.ixnovia.security.IsEnabled");
        if (annotation == null) {
            return true;
        }
        return ((Boolean) annotation).booleanValue();
    }

    /**
     * Writes "true" or "false" to the user's config properties, then re-annotates the cached set;
     * the object annotate returns is put back into the map, since it may not be the same
     * reference.
     */
    public void setIdentityEnabled(String user, boolean enabled) {
        try {
            annotateUserDocument(user, "" + enabled, "com.ixnovia.security.IsEnabled");
            Object userObj = users.get(user);
            userObj = AnnotatedObjectFactory.annotate(userObj, Boolean.valueOf(enabled), "com.ixnovia.security.IsEnabled");
            users.put(user, userObj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.TraumaBase e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same rule as for users: a role without a stored IsEnabled property is treated as enabled,
     * and an unknown role throws.
     */
    public boolean isRoleEnabled(String role) throws NoSuchRoleException {
        Annotated roleObj = (Annotated) roles.get(role);
        if (roleObj == null) {
            throw new NoSuchRoleException(role);
        }
        Object annotation = roleObj.getAnnotation("com.ixnovia.security.IsEnabled");
        if (annotation == null) {
            return true;
        }
        return ((Boolean) annotation).booleanValue();
    }

    /**
     * Persists the flag as text first, then stores the re-annotated cached set under the same role
     * name.
     */
    public void setRoleEnabled(String role, boolean enabled) {
        try {
            annotateRoleDocument(role, "" + enabled, "com.ixnovia.security.IsEnabled");
            Object roleObj = roles.get(role);
            roleObj = AnnotatedObjectFactory.annotate(roleObj, Boolean.valueOf(enabled), "com.ixnovia.security.IsEnabled");
            roles.put(role, roleObj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.TraumaBase e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The link is created in the user's folder, then the user is reloaded with the default role
     * read from the cache. The new role therefore appears in getIdentityRoles, and the default
     * role is kept.
     */
    public void addRoleToIdentity(String user, String role) throws NoSuchRoleException, NoSuchUserException {
        try {
            addUserRole((RepositoryFolder) session.getDocument("/.security"), user, role);
            loadUser(user, getDefaultRole(user));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        }
    }

    public void removeRoleFromIdentity(String user, String role) throws NoSuchRoleException, NoSuchUserException {
        try {
            // The default role is read before the link is removed. If the removed role is the
            // default, the reload uses the default default role instead. Example: default "staff",
            // removing "staff" reloads with defDefRole, say "admin". Only the cache changes; the
            // stored DefaultRole property is not rewritten here.
            String defRole = getDefaultRole(user);
            if (role.equals(defRole)) {
                defRole = getDefaultDefaultRole();
            }
            removeUserRole((RepositoryFolder) session.getDocument("/.security"), user, role);
            loadUser(user, defRole);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public String getDefaultDefaultRole() {
        return defDefRole;
    }

    /**
     * The document is written before the field, so a failed write leaves defDefRole unchanged.
     */
    public void setDefaultDefaultRole(String role) {
        try {
            RepositoryDocument drd = session.getDocument("/.security/defaultRole");
            if (drd == null) {
                drd = session.createDocument("/.security/defaultRole");
            }
            RepositoryUtils.setContent(drd, role);
            defDefRole = role;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Every loaded role carries IsAdmin, false when the property was missing, so the cast finds a
     * value for any cached role; an unknown role throws instead.
     */
    public boolean isAdminRole(String role) throws NoSuchRoleException {
        Object roleObj = roles.get(role);
        if (roleObj == null) {
            throw new NoSuchRoleException(role);
        }
        return ((Boolean) ((Annotated) roleObj).getAnnotation("com.ixnovia.security.IsAdmin")).booleanValue();
    }

    /**
     * Persists the admin flag as text, then replaces the cached set with the re-annotated one.
     */
    public void setAdminRole(String role, boolean admin) {
        try {
            annotateRoleDocument(role, "" + admin, "com.ixnovia.security.IsAdmin");
            Object roleObj = roles.get(role);
            roleObj = AnnotatedObjectFactory.annotate(roleObj, Boolean.valueOf(admin), "com.ixnovia.security.IsAdmin");
            roles.put(role, roleObj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.TraumaBase e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a copy of the keys in insertion order: folder order from loading, followed by roles
     * created since.
     */
    public Set getAllRoles() {
        return new LinkedHashSet(roles.keySet());
    }

    /**
     * The cached value for a role is itself the set of supervised role names, so a copy of it is
     * returned and callers cannot alter the cache through it.
     */
    public Set getSupervisedRoles(String role) throws NoSuchRoleException {
        Set supervised = (Set) roles.get(role);
        if (supervised == null) {
            throw new NoSuchRoleException(role);
        }
        return new LinkedHashSet(supervised);
    }

    /**
     * Only checks that the user is cached; no password is compared.
     */
    public boolean login(String user) throws NoSuchUserException {
        return identityExists(user);
    }

    /**
     * The hash is computed before the lookup and compared byte by byte with the cached hash. A
     * user stored without a password was cached with the hash of "", so login with an empty
     * password succeeds for that user.
     */
    public boolean login(String user, String pass) throws NoSuchUserException {
        byte[] hash = hash(pass);

        Object userObj = users.get(user);
        if (userObj == null) {
            throw new NoSuchUserException(user);
        }
        byte[] origHash = (byte[]) ((Annotated) userObj).getAnnotation("com.ixnovia.security.Password");
        return Arrays.equals(origHash, hash);
    }

    private byte[] hash(String password) {
        return SecurityUtils.hash(password);
    }

    public Set getAllIdentities() {
        return new LinkedHashSet(users.keySet());
    }

    public boolean identityExists(String user) {
        return users.containsKey(user);
    }

    /**
     * Every loaded user is annotated with DefaultRole (the stored value or the default default
     * role), so toString yields that role name.
     */
    public String getDefaultRole(String user) throws NoSuchUserException {
        Object userObj = users.get(user);
        if (userObj == null) {
            throw new NoSuchUserException(user);
        }
        return ((Annotated) userObj).getAnnotation("com.ixnovia.security.DefaultRole").toString();
    }

    /**
     * Adding the role first keeps the default role inside the user's set. addRoleToIdentity
     * reloads the user, so the map entry is fetched again after it, and only then annotated with
     * the new default.
     */
    public void setDefaultRole(String user, String role) throws NoSuchUserException, NoSuchRoleException {
        try {
            if (!getIdentityRoles(user).contains(role)) {
                addRoleToIdentity(user, role);
            }

            annotateUserDocument(user, role, "com.ixnovia.security.DefaultRole");
            Object userObj = users.get(user);
            userObj = AnnotatedObjectFactory.annotate(userObj, role, "com.ixnovia.security.DefaultRole");
            users.put(user, userObj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.TraumaBase e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Duplicates are refused from the cache alone. A null or empty default role falls back to the
     * default default role. createUser writes the folder and properties before checking the role
     * folder, so a missing role throws NoSuchRoleException with the user folder already written.
     */
    public void createIdentity(String user, String password, String defaultRole) throws NoSuchRoleException {
        try {
            if (users.containsKey(user)) {
                throw new IllegalStateException("User " + user + " already exists.");
            }
            if (defaultRole == null || "".equals(defaultRole)) {
                defaultRole = getDefaultDefaultRole();
            }

            RepositoryFolder baseDoc = (RepositoryFolder) session.getDocument("/.security");
            if (defaultRole == null) {
                defaultRole = getDefaultDefaultRole();
            }
            RepositoryFolder uf = createUser(baseDoc, user, password, defaultRole, new Properties());
            loadUser(uf, defaultRole);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the user's whole folder, then drops the cache entry; role folders are not touched.
     */
    public void removeIdentity(String user) {
        try {
            if (!users.containsKey(user)) {
                throw new IllegalStateException("User " + user + " does not exists.");
            }
            RepositoryFolder baseDoc = (RepositoryFolder) session.getDocument("/.security");
            deleteUser(baseDoc, user);
            users.remove(user);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only the cache decides whether the role exists; if a folder with this name is already on
     * disk, createRole reuses it and overwrites its IsAdmin property.
     */
    public void createRole(String role, boolean adminRole) {
        try {
            if (roles.containsKey(role)) {
                throw new IllegalStateException("Role " + role + " already exists.");
            }
            RepositoryFolder baseDoc = (RepositoryFolder) session.getDocument("/.security");
            createRole(baseDoc, role, adminRole);
            loadRole(role);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears every reference to the role before deleting its folder. First supervision links are
     * removed from other roles, then affected users are moved to the default default role, then
     * user links are removed. Finally the folder and cache entry go.
     */
    public void removeRole(String role) throws NoSuchRoleException {
        try {
            if (!roles.containsKey(role)) {
                throw new IllegalStateException("Role " + role + " does not exists.");
            }
            //see who supervises this role
            Set allRoles = getAllRoles();
            Iterator iterator = allRoles.iterator();
            while (iterator.hasNext()) {
                String r = (String) iterator.next();
                if (getSupervisedRoles(r).contains(role)) {
                    removeSupervisedRole(r, role);
                }
            }

            //see who has this default role
            Set allUsers = getAllIdentities();
            Iterator iterator1 = allUsers.iterator();
            while (iterator1.hasNext()) {
                String u = (String) iterator1.next();
                // setDefaultRole also links the default default role into the user when the user
                // lacks it, so the user keeps a valid default.
                if (getDefaultRole(u).equals(role)) {
                    setDefaultRole(u, getDefaultDefaultRole());
                }

                //see who has this role
                if (getIdentityRoles(u).contains(role)) {
                    removeRoleFromIdentity(u, role);
                }
            }

            RepositoryFolder baseDoc = (RepositoryFolder) session.getDocument("/.security");
            // The folder is deleted last, after no user or role folder links to it any more; a
            // missing folder is skipped by deleteRole.
            deleteRole(baseDoc, role);
            roles.remove(role);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (NoSuchUserException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Puts a link named after the supervised role plus ".link" into the supervisor's folder, then
     * reloads the supervisor so getSupervisedRoles sees the new name.
     */
    public void addSupervisedRole(String role, String srole) throws NoSuchRoleException {
        try {
            addSupervisedRole((RepositoryFolder) session.getDocument("/.security"), role, srole);
            loadRole(role);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the link if present, then rebuilds the supervisor's cached set from its folder.
     */
    public void removeSupervisedRole(String role, String srole) throws NoSuchRoleException {
        try {
            removeSupervisedRole((RepositoryFolder) session.getDocument("/.security"), role, srole);
            loadRole(role);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cached user set holds the default role plus each role linked into the user folder; a
     * copy is returned.
     */
    public Set getIdentityRoles(String user) throws NoSuchUserException {
        Set roles = (Set) users.get(user);
        if (roles == null) {
            throw new NoSuchUserException(user);
        }
        return new LinkedHashSet(roles);
    }

    /**
     * The document stores the hash as Base64 text, while the cache keeps the raw bytes. loadUser
     * decodes the text back, so login compares the same bytes either way.
     */
    public void setPassword(String user, String pass) throws NoSuchUserException {
        try {
            byte[] hash = hash(pass);
            annotateUserDocument(user, Base64.encodeBytes(hash), "com.ixnovia.security.Password");
            Object userObj = users.get(user);
            userObj = AnnotatedObjectFactory.annotate(userObj, hash, "com.ixnovia.security.Password");
            users.put(user, userObj);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.TraumaBase trauma) {
            // Checked XML property failures are turned into the unchecked inner Runtime type of
            // the caught exception.
            throw trauma.new Runtime();
        }
    }

    /**
     * The single value is wrapped in a Properties under key "0", the same shape the annotate
     * helpers write. The cached role set is not refreshed, so keys that loadRole reads only take
     * effect in the cache after a reload.
     */
    public void setRoleProperty(String roleName, String namespace, String key, String value) {
        Properties props = new Properties();
        props.setProperty("0", value);
        try {
            annotateRoleDocument(namespace, roleName, key, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.TraumaBase e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read straight from the user's document on each call rather than from the cache.
     */
    public String getIdentityProperty(String identName, String namespace, String key) {
        try {
            RepositoryDocument udoc = session.getDocument("/.security/users/" + identName);
            return RepositoryUtils.readProperty(udoc, namespace, key);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.MoreValuesInProperty e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotBrowse e) {
            throw new RuntimeException(e);
        }
    }

    public void setIdentityProperty(String identName, String namespace, String key, String value) {
        Properties props = new Properties();
        props.setProperty("0", value);
        try {
            annotateUserDocument(namespace, identName, key, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.TraumaBase e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Read from the role's document on each call; values written by setRoleProperty are visible
     * here immediately.
     */
    public String getRoleProperty(String roleName, String namespace, String key) {
        try {
            RepositoryDocument rdoc = session.getDocument("/.security/roles/" + roleName);
            return RepositoryUtils.readProperty(rdoc, namespace, key);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.MoreValuesInProperty e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.CannotBrowse e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing false means the namespace's annotation document is not created; when it is absent
     * the method returns null rather than an empty reader. The caller owns the returned reader and
     * must close it.
     */
    public Reader getIdentityPropsReader(String user, String namespace) throws NoSuchUserException {
        try {
            RepositoryDocument doc = session.getDocument("/.security/users/" + user);
            RepositoryDocument annotDoc = doc.getAnnotationDocument(namespace, false);
            if (annotDoc == null) {
                return null;
            }
            return new InputStreamReader(annotDoc.getInputStream(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Passing true creates the namespace's annotation document when needed, so a writer is
     * returned; the caller must close it to finish the write.
     */
    public Writer getIdentityPropsWriter(String user, String namespace) throws NoSuchUserException {
        try {
            RepositoryDocument doc = session.getDocument("/.security/users/" + user);
            RepositoryDocument annotDoc = doc.getAnnotationDocument(namespace, true);
            return new OutputStreamWriter(annotDoc.getOutputStream(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same as the identity reader: null when the role has no annotation document for this
     * namespace.
     */
    public Reader getRolePropsReader(String role, String namespace) throws NoSuchRoleException {
        try {
            RepositoryDocument doc = session.getDocument("/.security/roles/" + role);
            RepositoryDocument annotDoc = doc.getAnnotationDocument(namespace, false);
            if (annotDoc == null) {
                return null;
            }
            return new InputStreamReader(annotDoc.getInputStream(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Creates the role's annotation document for the namespace if missing and wraps its output
     * stream as UTF-8; closing is left to the caller.
     */
    public Writer getRolePropsWriter(String role, String namespace) throws NoSuchRoleException {
        try {
            RepositoryDocument doc = session.getDocument("/.security/roles/" + role);
            RepositoryDocument annotDoc = doc.getAnnotationDocument(namespace, true);
            return new OutputStreamWriter(annotDoc.getOutputStream(), "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Loaded users always carry this annotation, at least an empty Properties when none was
     * stored.
     */
    public Properties getIdentityInfo(String user) throws NoSuchUserException {
        Object userObj = users.get(user);
        if (userObj == null) {
            throw new NoSuchUserException(user);
        }
        return (Properties) ((Annotated) userObj).getAnnotation("com.ixnovia.security.Properties");
    }

    /**
     * The cached annotation is set in place before the document is written, and the map entry is
     * not replaced; if the write throws, the cache already holds the new properties.
     */
    public void setIdentityInfo(String user, Properties props) throws NoSuchUserException {
        try {
            Object userObj = users.get(user);
            if (userObj == null) {
                throw new NoSuchUserException(user);
            }
            ((Annotated) userObj).setAnnotation("com.ixnovia.security.Properties", props);
            annotateUserDocument(user, props, "com.ixnovia.security.Properties");
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (XMLProperties.TraumaBase trauma) {
            throw trauma.new Runtime();
        }
    }

    /**
     * Rebuilds the cached entry of each role folder under "roles". Every child except
     * ".annotations" is cast to a folder, so any other kind of document there fails the cast.
     */
    private void loadRoles(RepositoryFolder baseFolder) throws IOException {
        RepositoryFolder roles = (RepositoryFolder) baseFolder.getDocument("roles");
        RepositoryDocument[] roleDocs = roles.getDocuments();

        for (int i = 0; i < roleDocs.length; i++) {
            RepositoryFolder roleDoc = (RepositoryFolder) roleDocs[i];

            // ignore annotations folder
            if (".annotations".equals(roleDoc.getName())) {
                continue;
            }
            // Adds the one-byte placeholder to any role folder that lacks it.
            if (roleDoc.getDocument(AdminBridgeImpl.CVSDUMMY) == null) {
                // keeps the role folder from being empty
                RepositoryUtils.setContent(roleDoc.createDocument(AdminBridgeImpl.CVSDUMMY),
                    new byte[]{0});
            }

            String role = roleDoc.getName();
            Set supervised = new LinkedHashSet();

            RepositoryDocument[] supervisedRolesDocs = roleDoc.getDocuments();
            for (int j = 0; j < supervisedRolesDocs.length; j++) {
                RepositoryDocument supervisedDoc = supervisedRolesDocs[j];
                String supervisedName = supervisedDoc.getName();
                // Only names ending in ".link" count as supervised roles. For example,
                // "editor.link" has length 11, and cutting 5 characters leaves "editor".
                if (!supervisedName.equalsIgnoreCase(AdminBridgeImpl.CVSDUMMY) && supervisedName.endsWith(".link")) {
                    supervisedName = supervisedName.substring(0, supervisedName.length() - ".link".length());
                    supervised.add(supervisedName);
                }
            }
            String isAdminString = null;
            String enabled = null;
            try {
                isAdminString = RepositoryUtils.readProperty(roleDoc, "com.ixnovia.security.config",
                    "com.ixnovia.security.IsAdmin");
                enabled = RepositoryUtils.readProperty(roleDoc, "com.ixnovia.security.config", "com.ixnovia.security.IsEnabled");
            } catch (XMLProperties.TraumaBase trauma) {
                throw trauma.new Runtime();
            }
            Boolean isAdmin;
            // A role without a stored IsAdmin property is cached as non-admin, so isAdminRole
            // always finds a Boolean for loaded roles.
            if (isAdminString == null) {
                isAdmin = Boolean.FALSE;
            } else {
                isAdmin = Boolean.valueOf(isAdminString);
            }
            supervised = (Set) AnnotatedObjectFactory.annotate(supervised, isAdmin, "com.ixnovia.security.IsAdmin");
            // IsEnabled is annotated only when stored, which is what lets isRoleEnabled treat its
            // absence as enabled.
            if (enabled != null) {
                supervised = (Set) AnnotatedObjectFactory.annotate(supervised, Boolean.valueOf(enabled), "com.ixnovia.security.IsEnabled");
            }
            this.roles.put(role, supervised);
        }

    }

    /**
     * Rebuilds one role's cached set from its folder, used after creating a role or changing its
     * links. Unlike loadRoles, it adds no placeholder, and it counts every child except the
     * placeholder, removing ".link" when present.
     */
    private void loadRole(String r) throws IOException {
        RepositoryFolder roleDoc = (RepositoryFolder) session.getDocument("/.security/roles/" + r);
        Set supervised = new LinkedHashSet();

        RepositoryDocument[] supervisedRolesDocs = roleDoc.getDocuments();
        for (int j = 0; j < supervisedRolesDocs.length; j++) {
            RepositoryDocument supervisedDoc = supervisedRolesDocs[j];
            String supervisedName = supervisedDoc.getName();
            if (supervisedName.equalsIgnoreCase(AdminBridgeImpl.CVSDUMMY)) {
                continue;
            }
            if (supervisedName.endsWith(".link")) {
                supervisedName = supervisedName.substring(0, supervisedName.length() - ".link".length());
            }
            supervised.add(supervisedName);
        }
        String isAdminString = null;
        String enabled = null;
        try {
            isAdminString = RepositoryUtils.readProperty(roleDoc, "com.ixnovia.security.config",
                "com.ixnovia.security.IsAdmin");
            enabled = RepositoryUtils.readProperty(roleDoc, "com.ixnovia.security.config", "com.ixnovia.security.IsEnabled");
        } catch (XMLProperties.TraumaBase trauma) {
            throw trauma.new Runtime();
        }
        Boolean isAdmin;
        if (isAdminString == null) {
            isAdmin = Boolean.FALSE;
        } else {
            isAdmin = Boolean.valueOf(isAdminString);
        }
        supervised = (Set) AnnotatedObjectFactory.annotate(supervised, isAdmin, "com.ixnovia.security.IsAdmin");
        if (enabled != null) {
            supervised = (Set) AnnotatedObjectFactory.annotate(supervised, Boolean.valueOf(enabled), "com.ixnovia.security.IsEnabled");
        }
        // Replaces the cached entry for this role, or adds it when the role is new.
        roles.put(r, supervised);
    }

    /**
     * The two-argument and three-argument forms always write into the "com.ixnovia.security.config"
     * namespace. Only the four-argument form takes any other namespace.
     */
    private void annotateUserDocument(String user, String value, String propertyName)
        throws IOException, XMLProperties.TraumaBase {
        Properties props = new Properties();
        props.setProperty("0", value);
        annotateUserDocument(user, props, propertyName);
    }

    private void annotateUserDocument(String user, Properties props, String propertyName)
        throws IOException, XMLProperties.TraumaBase {
        annotateUserDocument("com.ixnovia.security.config", user, propertyName, props);
    }

    /**
     * Resolves the user folder by plain path concatenation and writes the properties under the
     * given namespace. Each listed XMLProperties failure, like an IOException, is rethrown as a
     * RuntimeException.
     */
    private void annotateUserDocument(String namespace, String user, String propertyName, Properties props)
        throws IOException, XMLProperties.TraumaBase {
        try {
            RepositoryDocument udoc = session.getDocument("/.security/users/" + user);
            RepositoryUtils.writeProperties(udoc, namespace, propertyName, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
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
     * Wraps one text value under key "0" and writes it into the config namespace of the role's
     * document.
     */
    private void annotateRoleDocument(String role, String value, String propertyName)
        throws IOException, XMLProperties.TraumaBase {
        Properties props = new Properties();
        props.setProperty("0", value);
        annotateRoleDocument(role, props, propertyName);
    }

    private void annotateRoleDocument(String role, Properties props, String propertyName)
        throws IOException, XMLProperties.TraumaBase {
        annotateRoleDocument("com.ixnovia.security.config", role, propertyName, props);
    }

    /**
     * Same as the user form but under "roles"; the listed XML failures become RuntimeException.
     */
    private void annotateRoleDocument(String namespace, String role, String propertyName, Properties props)
        throws IOException, XMLProperties.TraumaBase {
        try {
            RepositoryDocument rdoc = session.getDocument("/.security/roles/" + role);
            RepositoryUtils.writeProperties(rdoc, namespace, propertyName, props);
        } catch (IOException e) {
            throw new RuntimeException(e);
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
     * A missing role folder is a no-op; deletion goes through the parent folder of the found
     * document.
     */
    private static void deleteRole(RepositoryFolder base, String name) throws IOException {
        RepositoryDocument roleDoc = base.getDocument("roles/" + name);
        if (roleDoc != null) {
            roleDoc.getParentDocument().deleteDocument(roleDoc);
        }
    }

    /**
     * Deletes the user's folder through its parent; nothing happens when the folder is absent.
     */
    private static void deleteUser(RepositoryFolder base, String name) throws IOException {
        RepositoryDocument userDoc = base.getDocument("users/" + name);
        if (userDoc != null) {
            userDoc.getParentDocument().deleteDocument(userDoc);
        }
    }

    /**
     * Loads every child folder of "users" except ".annotations". A user without a stored
     * DefaultRole is loaded with the default default role, which init has already set.
     */
    private void loadUsers(RepositoryFolder baseFolder) throws IOException {
        RepositoryFolder users = (RepositoryFolder) baseFolder.getDocument("users");
        RepositoryDocument[] userDocs = users.getDocuments();
        for (int i = 0; i < userDocs.length; i++) {
            RepositoryFolder userDoc = (RepositoryFolder) userDocs[i];

            // ignore annotations folder
            if (".annotations".equals(userDoc.getName())) {
                continue;
            }
            String defaultRoleName = null;
            try {
                defaultRoleName = RepositoryUtils
                    .readProperty(userDoc, "com.ixnovia.security.config", "com.ixnovia.security.DefaultRole");
            } catch (XMLProperties.TraumaBase trauma) {
                throw trauma.new Runtime();
            }

            if (defaultRoleName == null) {
                //bogus data, but try to read it anyway
                defaultRoleName = getDefaultDefaultRole();
            }
            loadUser(userDoc, defaultRoleName);
        }
    }

    /**
     * Resolves the user's folder by name and delegates; used to refresh one user after its role
     * links change.
     */
    private void loadUser(String u, String defRole) throws IOException {
        RepositoryFolder udoc = (RepositoryFolder) session.getDocument("/.security/users/" + u);
        loadUser(udoc, defRole);
    }

    /**
     * Builds the cached role set for one user. The set is annotated with the default role, the
     * Properties (empty if absent), the password hash (the hash of "" if absent) and the stored
     * IsEnabled flag (none if absent), and then
     * filled with the default role plus every link name with its ".link" suffix removed. The
     * default role is added even when the folder has no link for it.
     */
    private void loadUser(RepositoryFolder userDoc, String defRole) throws IOException {
        try {
            // Adds the one-byte placeholder to any user folder that lacks it.
            if (userDoc.getDocument(AdminBridgeImpl.CVSDUMMY) == null) {
                // keeps the user folder from being empty
                RepositoryUtils.setContent(userDoc.createDocument(AdminBridgeImpl.CVSDUMMY),
                    new byte[]{0});
            }

            String user = userDoc.getName();
            Set userRoles = new LinkedHashSet();

            userRoles = (Set) AnnotatedObjectFactory.annotate(userRoles, defRole, "com.ixnovia.security.DefaultRole");

            Properties props =
                RepositoryUtils.readProperties(userDoc, "com.ixnovia.security.config", "com.ixnovia.security.Properties");
            if (props == null) {
                props = new Properties();
            }
            userRoles = (Set) AnnotatedObjectFactory.annotate(userRoles, props, "com.ixnovia.security.Properties");

            String hash64 = RepositoryUtils.readProperty(userDoc, "com.ixnovia.security.config",
                "com.ixnovia.security.Password");
            byte[] hash;
            // With no stored password the cached hash is that of the empty string, so such a user
            // logs in with "".
            if (hash64 == null) {
                hash = SecurityUtils.hash("");
            } else {
                hash = Base64.decode(hash64);
            }
            userRoles = (Set) AnnotatedObjectFactory.annotate(userRoles, hash, "com.ixnovia.security.Password");
            String enabled = RepositoryUtils.readProperty(userDoc, "com.ixnovia.security.config", "com.ixnovia.security.IsEnabled");
            if (enabled != null) {
                userRoles = (Set) AnnotatedObjectFactory.annotate(userRoles, Boolean.valueOf(enabled), "com.ixnovia.security.IsEnabled");
            }

            RepositoryDocument[] userRolesDocs = userDoc.getDocuments();
            // The default role is added before the children are scanned, so it is present even
            // when the folder has no link for it; the set ignores a repeat from the matching link.
            userRoles.add(defRole);
            for (int j = 0; j < userRolesDocs.length; j++) {
                RepositoryDocument userRoleDoc = userRolesDocs[j];
                String userRole = userRoleDoc.getName();
                // Every child except the placeholder counts as a role; a name such as "staff.link"
                // becomes "staff".
                if (!userRole.equalsIgnoreCase(AdminBridgeImpl.CVSDUMMY)) {
                    if (userRole.endsWith(".link")) {
                        userRole = userRole.substring(0, userRole.length() - ".link".length());
                    }
                    userRoles.add(userRole);
                }
            }
            // Replaces the user's cached entry with the newly built set.
            users.put(user, userRoles);
        } catch (XMLProperties.TraumaBase trauma) {
            throw trauma.new Runtime();
        }
    }

    /**
     * Reuses an existing user folder. A null password is stored as the hash of "". The password
     * hash (Base64), default role and properties are written before the default role link is made,
     * so NoSuchRoleException arrives after these writes.
     */
    private static RepositoryFolder createUser(RepositoryFolder base, String name, String password, String defaultRole,
        Properties props) throws IOException, NoSuchRoleException {
        RepositoryFolder uf = (RepositoryFolder) base.getDocument("users/" + name);
        if (uf == null) {
            uf = base.createFolder("users/" + name);
        }
        if (password == null) {
            password = "";
        }
        byte[] hash = SecurityUtils.hash(password);

        try {
            RepositoryUtils.writeProperty(uf, "com.ixnovia.security.config", "com.ixnovia.security.Password",
                Base64.encodeBytes(hash));
            RepositoryUtils.writeProperty(uf, "com.ixnovia.security.config", "com.ixnovia.security.DefaultRole",
                defaultRole);
            RepositoryUtils
                .writeProperties(uf, "com.ixnovia.security.config", "com.ixnovia.security.Properties", props);
        } catch (XMLProperties.TraumaBase trauma) {
            throw trauma.new Runtime();
        }

        //add default role
        createDefaultRoleLink(defaultRole, uf, base);

        return uf;
    }

    /**
     * The link is only made when the user folder lacks one with this name. The role folder must
     * exist under "roles", or NoSuchRoleException is thrown. A MarshallingException becomes a
     * RuntimeException.
     */
    private static void createDefaultRoleLink(String defaultRole, RepositoryFolder uf, RepositoryFolder base)
        throws IOException, NoSuchRoleException {
        try {
            String defaultRoleLink = defaultRole + ".link";
            if (uf.getDocument(defaultRoleLink) == null) {
                RepositoryDocument role = base.getDocument("roles/" + defaultRole);
                if (role == null) {
                    throw new NoSuchRoleException(defaultRole);
                }
                RepositoryUtils.copyLocalLink(role, uf, defaultRoleLink);
            }
        } catch (MarshallingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Both roles must exist as folders, and the supervisor is checked first. The link to the
     * supervised folder is placed in the supervisor's folder under the supervised name plus
     * ".link".
     */
    private static void addSupervisedRole(RepositoryFolder base, String supervisor, String supervised)
        throws IOException, NoSuchRoleException, MarshallingException {
        RepositoryFolder supervisorFolder = (RepositoryFolder) base.getDocument("roles/" + supervisor);
        if (supervisorFolder == null) {
            throw new NoSuchRoleException(supervisor);
        }
        RepositoryFolder supervisedFolder = (RepositoryFolder) base.getDocument("roles/" + supervised);
        if (supervisedFolder == null) {
            throw new NoSuchRoleException(supervised);
        }
        RepositoryUtils.copyLocalLink(supervisedFolder, supervisorFolder, supervised + ".link");
    }

    /**
     * Only the supervisor's folder is required; a missing link, or a supervised role that does not
     * exist, leaves nothing to delete.
     */
    private static void removeSupervisedRole(RepositoryFolder base, String supervisor, String supervised)
        throws IOException, NoSuchRoleException {
        RepositoryFolder supervisorFolder = (RepositoryFolder) base.getDocument("roles/" + supervisor);
        if (supervisorFolder == null) {
            throw new NoSuchRoleException(supervisor);
        }
        RepositoryDocument supervisedLinkDoc = base.getDocument("roles/" + supervisor + "/" + supervised + ".link");
        if (supervisedLinkDoc != null) {
            supervisedLinkDoc.getParentDocument().deleteDocument(supervisedLinkDoc);
        }
    }

    /**
     * The user folder is checked before the role folder, so a call where both are missing throws
     * NoSuchUserException. The link is named after the role plus ".link".
     */
    private static void addUserRole(RepositoryFolder base, String user, String role)
        throws IOException, NoSuchRoleException, MarshallingException, NoSuchUserException {
        RepositoryFolder userFolder = (RepositoryFolder) base.getDocument("users/" + user);
        if (userFolder == null) {
            throw new NoSuchUserException(user);
        }
        RepositoryFolder roleFolder = (RepositoryFolder) base.getDocument("roles/" + role);
        if (roleFolder == null) {
            throw new NoSuchRoleException(role);
        }
        RepositoryUtils.copyLocalLink(roleFolder, userFolder, role + ".link");
    }

    /**
     * A missing user folder throws; a missing role link is silently ignored.
     */
    private static void removeUserRole(RepositoryFolder base, String user, String role)
        throws IOException, NoSuchUserException {
        RepositoryFolder userFolder = (RepositoryFolder) base.getDocument("users/" + user);
        if (userFolder == null) {
            throw new NoSuchUserException(user);
        }
        RepositoryDocument roleLink = userFolder.getDocument("/" + role + ".link");
        if (roleLink != null) {
            roleLink.getParentDocument().deleteDocument(roleLink);
        }
    }

    /**
     * Reuses an existing role folder and writes the IsAdmin property from MarshallingUtils' true
     * or false value; loadRole and loadRoles read it back from the same namespace.
     */
    private static RepositoryFolder createRole(RepositoryFolder base, String name, boolean isAdmin)
        throws IOException {
        RepositoryFolder rf = (RepositoryFolder) base.getDocument("roles/" + name);
        if (rf == null) {
            rf = base.createFolder("roles/" + name);
        }
        try {
            RepositoryUtils.writeProperty(rf, "com.ixnovia.security.config", "com.ixnovia.security.IsAdmin",
                "" + (isAdmin ? MarshallingUtils.getTrue() : MarshallingUtils.getFalse()));
        } catch (XMLProperties.TraumaBase trauma) {
            throw trauma.new Runtime();
        }
        return rf;
    }

}
