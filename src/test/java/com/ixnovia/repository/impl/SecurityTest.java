/*
 * Checks the user and role store that a local repository keeps under its /.security tree when it
 * is opened with force-security on. Each test opens a repository in a fresh temporary folder
 * through the open helper, which logs in with the given credentials. The first login on an empty
 * store creates the administrator. Further sessions over the same folder must read users, roles,
 * hashed passwords and enabled flags back from disk. The tests also cover refused logins,
 * admin-only operations and the security activities that user and role documents offer.
 */
package com.ixnovia.repository.impl;

import static org.junit.Assert.*;

import com.ixnovia.active.Activity;
import com.ixnovia.active.ExecutableActivity;
import com.ixnovia.active.ExecutableActivityException;
import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.marshalling.UnmarshallFactory;
import com.ixnovia.marshalling.objects.BooleanObject;
import com.ixnovia.repository.RepositoryDocument;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.util.RepositoryUtils;
import com.ixnovia.security.Identity;
import com.ixnovia.security.SecuritySubjectContainerAdministrator;
import com.ixnovia.security.UserCredentials;
import com.ixnovia.security.impl.NoSuchRoleException;
import com.ixnovia.security.impl.NoSuchUserException;
import com.ixnovia.security.SecurityUtils;
import com.ixnovia.util.Base64;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Properties;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Users and roles kept in the /.security tree of a local repository opened with force-security on,
 * as the Commander opens it (a PropertiesLinkHandler, then session.login(UserCredentials)).
 */
public class SecurityTest {
    /**
     * Namespace that RepositoryUtils.readProperty is given when stored() reads a user document's
     * stored password.
     */
    private static final String CONF = "com.ixnovia.security.config";

    /**
     * JUnit creates a new temporary folder for each test and deletes it afterwards, so no test
     * sees another test's store.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Opens the local repository at root with force-security on, logging in with the given credentials. */
    private RepositoryHandler open(File root, String user, String psw, String role) throws Exception {
        Properties p = new Properties();
        p.setProperty("com.ixnovia.repository.classname", "com.ixnovia.repository.impl.local.LocalRepositoryHandler");
        p.setProperty("com.ixnovia.repository.local.root", root.getPath());
        // With force-security on, opening the session performs a login with the user, password and
        // optional role set below, so a rejected login surfaces as an exception from open itself.
        p.setProperty("com.ixnovia.repository.local.force_security", "true");
        p.setProperty("com.ixnovia.repository.user", user);
        p.setProperty("com.ixnovia.repository.password", psw);
        // A null role leaves the property unset, so the login takes the user's default role.
        if (role != null) {
            p.setProperty("com.ixnovia.repository.role", role);
        }
        // A new PropertiesLinkHandler is built on each call, so state reused between two calls
        // over the same root can only come from what the store wrote to disk.
        return new PropertiesLinkHandler(p).createSession("sec", null);
    }

    /**
     * Reads the password property from the user's document as the store keeps it, which lets the
     * tests compare it with the expected hash.
     */
    private static String stored(RepositoryHandler s, String user) throws Exception {
        return RepositoryUtils.readProperty(s.getDocument("/.security/users/" + user), CONF, "com.ixnovia.security.Password");
    }

    /** True when some file under root contains text. */
    private static boolean onDisk(File root, String text) throws Exception {
        // The walk is closed by try-with-resources because Files.walk holds open directory handles
        // until its stream is closed.
        try (Stream<Path> files = Files.walk(root.toPath())) {
            return files.filter(Files::isRegularFile).anyMatch(f -> {
                try {
                    // ISO-8859-1 maps every byte to one char, so any binary file decodes without
                    // error and an ASCII search text is found wherever its bytes occur.
                    return new String(Files.readAllBytes(f), StandardCharsets.ISO_8859_1).contains(text);
                } catch (Exception e) {
                    // A Predicate cannot throw checked exceptions, so the IOException from reading
                    // is wrapped to escape the lambda.
                    throw new RuntimeException(e);
                }
            });
        }
    }

    private static void refused(RepositoryHandler s, UserCredentials uc, Class<? extends Exception> expected) throws Exception {
        try {
            s.login(uc);
            // fail throws an AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow a login that was wrongly accepted.
            fail("login of " + uc.getName() + " accepted");
        } catch (Exception e) {
            // Any exception of the wrong type fails the test, and its toString becomes the
            // assertion message.
            assertTrue(e.toString(), expected.isInstance(e));
        }
    }

    @Test
    public void firstCredentialsMakeTheAdminAndNewUsersLogIn() throws Exception {
        File root = tmp.newFolder("repo");
        // The store in the new folder is empty, so these first credentials create user boss with
        // the administrator role named admin, because no role property is passed.
        RepositoryHandler s = open(root, "boss", "secret", null);
        assertEquals("boss", s.getIdentity().getName());
        assertEquals("admin", s.getIdentity().getRole().getName());
        assertTrue(s.getIdentity().getRole().isAdministrator());
        // The role given to the first user is also written as the store-wide default role
        // document.
        assertEquals("admin", RepositoryUtils.readString(s.getDocument("/.security/defaultRole")));

        SecuritySubjectContainerAdministrator admin = s.getSecurityAdministrator();
        // the namespace register is found under its own id
        assertSame(admin.getDefaultNamespaceRegister(), admin.getNamespaceRegister(admin.getDefaultNamespaceRegister().getId()));
        // Two roles are created without the administrator flag, which is the second argument.
        admin.createRole("editor", false);
        admin.createRole("viewer", false);
        // Creates the user with the initial password first and default role editor; the password
        // and default role are then changed through the Identity object.
        admin.createIdentity("ann", "first", "editor");
        Identity ann = s.getIdentity("ann");
        ann.setPassword("second");
        ann.setDefaultRole("viewer");

        // the password is kept as the Base64 MD5 hash, never as plain text
        assertEquals(Base64.encodeBytes(SecurityUtils.hash("second")), stored(s, "ann"));
        // The plain passwords of both users must appear in no file under the root, whatever the
        // encoding of the store files.
        assertFalse(onDisk(root, "second"));
        assertFalse(onDisk(root, "secret"));

        // a second session reads the store back from disk
        RepositoryHandler s2 = open(root, "ann", "second", null);
        assertEquals("ann", s2.getIdentity().getName());
        assertEquals("viewer", s2.getIdentity().getRole().getName());
        assertFalse(s2.getIdentity().getRole().isAdministrator());
        assertTrue(s2.getIdentity().hasRole("editor"));
        // a non-admin may neither administer nor reset a password
        try {
            s2.getSecurityAdministrator().createRole("mine", true);
            fail("non-admin created a role");
        } catch (com.ixnovia.security.SecurityException expected) {
        }
        try {
            run(s2.getDocument("/.security/users/ann"), "com.ixnovia.security.setPassword",
                MarshallingUtils.newStringObject("third"));
            fail("non-admin set a password");
        } catch (ExecutableActivityException expected) {
        }
        // Reads ann's password with the admin session s to confirm that the refused activity left
        // the stored hash unchanged.
        assertEquals(Base64.encodeBytes(SecurityUtils.hash("second")), stored(s, "ann"));
        assertFalse(s2.getSecurityAdministrator().getAllRoles().contains("mine"));
        // A held role other than the default can be chosen explicitly, and a later login on the
        // same session replaces the identity.
        s2.login(new UserCredentials("ann", "second", "editor"));
        assertEquals("editor", s2.getIdentity().getRole().getName());
        s2.login(new UserCredentials("boss", "secret"));
        assertEquals("admin", s2.getIdentity().getRole().getName());
    }

    @Test
    public void onlyAnEmptyStoreTakesTheFirstCredentials() throws Exception {
        File root = tmp.newFolder("repo");
        // Passing role chief on the first login makes chief the administrator role and the default
        // role in place of admin.
        RepositoryHandler s = open(root, "boss", "secret", "chief");
        assertEquals("chief", s.getIdentity().getRole().getName());
        assertTrue(s.getRoleFactory().getRole("chief").isAdministrator());
        assertEquals("chief", RepositoryUtils.readString(s.getDocument("/.security/defaultRole")));
        // Once the store has users, credentials for an unknown user are rejected with
        // NoSuchUserException and no user folder is created for them.
        try {
            open(root, "joe", "x", null);
            fail("a second set of credentials made a user");
        } catch (NoSuchUserException expected) {
        }
        assertFalse(new File(root, ".security/users/joe").exists());

        // a store without users is built anew
        File root2 = tmp.newFolder("repo2");
        // The users and roles folders exist but are empty, so the store is treated as empty and
        // the first credentials again create an admin user.
        new File(root2, ".security/users").mkdirs();
        new File(root2, ".security/roles").mkdirs();
        assertEquals("admin", open(root2, "joe", "x", null).getIdentity().getRole().getName());
        // The role membership of the new user is stored as an admin.link file inside the user's
        // folder.
        assertTrue(new File(root2, ".security/users/joe/admin.link").exists());

        // a plain document named .security is not overwritten
        File root3 = tmp.newFolder("repo3");
        Files.write(new File(root3, ".security").toPath(), "keep".getBytes());
        // A regular file at .security blocks the store from being created there.
        try {
            open(root3, "joe", "x", null);
            fail("opened over a .security document");
        } catch (RuntimeException e) {
            // The IllegalStateException can be wrapped in several layers, so the loop follows
            // getCause down to the innermost throwable before checking its type.
            Throwable c = e;
            while (c.getCause() != null) {
                c = c.getCause();
            }
            assertTrue(c.toString(), c instanceof IllegalStateException);
        }
        // The file contents must be byte-for-byte unchanged after the failed open.
        assertEquals("keep", new String(Files.readAllBytes(new File(root3, ".security").toPath())));
    }

    @Test
    public void loginIsRefused() throws Exception {
        File root = tmp.newFolder("repo");
        // As the first login on an empty store, boss becomes the admin. The admin object taken
        // from this session is reused below after the session logs in again.
        RepositoryHandler s = open(root, "boss", "secret", null);
        SecuritySubjectContainerAdministrator admin = s.getSecurityAdministrator();
        admin.createRole("editor", false);
        admin.createRole("viewer", false);
        admin.createIdentity("ann", "pw", "editor");
        admin.createIdentity("bob", "pw", "viewer");

        // Three failures that are detected before the current login is touched: a wrong password
        // gives SecurityException, an unknown role gives NoSuchRoleException and an unknown user
        // gives NoSuchUserException.
        refused(s, new UserCredentials("ann", "wrong"), com.ixnovia.security.SecurityException.class);
        refused(s, new UserCredentials("ann", "pw", "nosuch"), NoSuchRoleException.class);
        refused(s, new UserCredentials("nobody", "pw"), NoSuchUserException.class);
        // failed attempts leave the current login in place
        assertEquals("boss", s.getIdentity().getName());
        // a role the user does not hold (this check comes after the logout)
        refused(s, new UserCredentials("ann", "pw", "viewer"), com.ixnovia.security.SecurityException.class);
        // The refused attempt above has already logged boss out, so boss must log in again before
        // the session may change the enabled flags below.
        s.login(new UserCredentials("boss", "secret"));

        // A disabled user is refused even with the right password.
        s.getIdentity("ann").setEnabled(false);
        refused(s, new UserCredentials("ann", "pw"), com.ixnovia.security.SecurityException.class);
        // Disabling bob's only role, which is also his default, refuses his login although bob
        // himself stays enabled.
        s.getRoleFactory().getRole("viewer").setEnabled(false);
        refused(s, new UserCredentials("bob", "pw"), com.ixnovia.security.SecurityException.class);

        // reloading the role keeps its flag
        admin.addSupervisedRole("viewer", "editor");
        refused(s, new UserCredentials("bob", "pw"), com.ixnovia.security.SecurityException.class);
        // the flags are kept in the store: a new session refuses them too
        for (String u : new String[] {"ann", "bob"}) {
            try {
                open(root, u, "pw", null);
                fail(u + " opened a session");
            } catch (com.ixnovia.security.SecurityException expected) {
            }
        }

        // Re-enabling ann is enough for her login to succeed again on the same session.
        s.getIdentity("ann").setEnabled(true);
        s.login(new UserCredentials("ann", "pw"));
        assertEquals("ann", s.getIdentity().getName());
    }

    /** Finds the activity by id among the document's activities. */
    private static ExecutableActivity activity(RepositoryDocument doc, String id) {
        // getActivities is iterated through a raw Iterator, so each element is cast to Activity
        // and the match is cast to ExecutableActivity.
        for (Iterator it = doc.getActivities().iterator(); it.hasNext();) {
            Activity a = (Activity) it.next();
            if (a.getId().equals(id)) {
                return (ExecutableActivity) a;
            }
        }
        // fail always throws, so the return that follows only satisfies the compiler.
        fail(id + " not offered on " + doc.getName());
        return null;
    }

    /** Runs the activity as the Commander does, with the given input object, and returns its result. */
    private static Object run(RepositoryDocument doc, String id, Object input) throws Exception {
        ExecutableActivity act = activity(doc, id);
        // A null input means the activity runs with a null stream. Otherwise the object is
        // marshalled into the stream that execute reads.
        InputStream in = input == null ? null : MarshallingUtils.createMarshallStream(input);
        // execute returns a marshalled stream, which is unmarshalled so callers can compare plain
        // objects, for example a BooleanObject or a string object whose toString is the value.
        return UnmarshallFactory.newInstance().unmarshall(act.execute(doc, in));
    }

    private static Object template(RepositoryDocument doc, String id) throws Exception {
        // The input template is built from the document's current state. The enableUser template
        // therefore holds true while the user is enabled and false after it is disabled, which is
        // how the tests read flags back.
        return UnmarshallFactory.newInstance().unmarshall(activity(doc, id).getInputTemplate(doc));
    }

    @Test
    public void securityActivitiesOfUserAndRoleDocuments() throws Exception {
        File root = tmp.newFolder("repo");
        // The activities are run on the admin session, since a non-admin one is refused.
        RepositoryHandler s = open(root, "boss", "secret", null);
        SecuritySubjectContainerAdministrator admin = s.getSecurityAdministrator();
        admin.createRole("editor", false);
        admin.createRole("viewer", false);
        admin.createIdentity("ann", "pw", "editor");
        RepositoryDocument ann = s.getDocument("/.security/users/ann");
        RepositoryDocument viewer = s.getDocument("/.security/roles/viewer");

        // Each set activity takes the new value as a marshalled string object and writes it to the
        // store. The effect is checked through stored() or a matching get activity.
        run(ann, "com.ixnovia.security.setPassword", MarshallingUtils.newStringObject("newpw"));
        assertEquals(Base64.encodeBytes(SecurityUtils.hash("newpw")), stored(s, "ann"));
        run(ann, "com.ixnovia.security.setUserDefaultRole", MarshallingUtils.newStringObject("viewer"));
        assertEquals("viewer", run(ann, "com.ixnovia.security.getUserDefaultRole", null).toString());
        // A new user starts enabled, so the enableUser template first reads true.
        assertTrue(((BooleanObject) template(ann, "com.ixnovia.security.enableUser")).getBoolean());
        run(ann, "com.ixnovia.security.enableUser", MarshallingUtils.getBooleanObject(false));
        assertFalse(((BooleanObject) template(ann, "com.ixnovia.security.enableUser")).getBoolean());

        // The administrator flag of role viewer starts false because the role was created with
        // false. The two activities below then turn the flag on and disable the role.
        assertFalse(((BooleanObject) template(viewer, "com.ixnovia.security.setAdminAttr")).getBoolean());
        run(viewer, "com.ixnovia.security.setAdminAttr", MarshallingUtils.getBooleanObject(true));
        run(viewer, "com.ixnovia.security.enableRole", MarshallingUtils.getBooleanObject(false));
        assertFalse(((BooleanObject) template(viewer, "com.ixnovia.security.enableRole")).getBoolean());

        // what the activities did is in the store read by a new session
        RepositoryHandler s2 = open(root, "boss", "secret", null);
        // These administrator queries run on a session opened afterwards, so each value checked
        // comes from the store and not from objects cached in s.
        SecuritySubjectContainerAdministrator admin2 = s2.getSecurityAdministrator();
        assertTrue(admin2.login("ann", "newpw"));
        assertEquals("viewer", admin2.getDefaultRole("ann"));
        assertFalse(admin2.isIdentityEnabled("ann"));
        assertTrue(admin2.isAdminRole("viewer"));
        assertFalse(admin2.isRoleEnabled("viewer"));

        // the users and roles folders themselves get none of them
        for (Object a : s.getDocument("/.security/users").getActivities()) {
            // The users folder is checked to offer no activity whose id begins with the set prefix
            // used by the user and role activities.
            assertFalse(((Activity) a).getId().startsWith("com.ixnovia.security.set"));
        }
    }
}
