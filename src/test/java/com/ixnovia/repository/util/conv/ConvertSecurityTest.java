/*
 * Builds an old-style .security tree by hand and runs the converter mains on it. In that tree,
 * each annotation is a file holding one marshalled value under a namespace folder of users or
 * roles. The first test opens the converted repository with security forced. Through the
 * administrator, it checks what the security store reads back: default roles, membership, admin
 * and enabled flags, passwords, identity properties, and the metadata namespace that takes other
 * annotations. It also checks the old tree is kept as .security-old, no .security-new is left, and
 * CVS folders are not carried over. The second test covers the usage message and two failures,
 * each with its exception and cause.
 */
package com.ixnovia.repository.util.conv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixnovia.marshalling.MarshallingUtils;
import com.ixnovia.repository.RepositoryAdministrator;
import com.ixnovia.repository.RepositoryHandler;
import com.ixnovia.repository.impl.PropertiesLinkHandler;
import com.ixnovia.repository.impl.local.LocalRepositoryHandler;
import com.ixnovia.security.SecurityException;
import com.ixnovia.security.SecurityUtils;
import com.ixnovia.util.io.dirbrowse.DirectoryBrowser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The security converters rewrite old-style .security annotations as XML properties. */
public class ConvertSecurityTest {

    /**
     * Namespace prefix of the security annotations; the converters handle these namespaces apart
     * from others such as phone.
     */
    private static final String SEC = "com.ixnovia.security.";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void convertedTreeIsReadByTheSecurityStore() throws Exception {
        File root = tmp.newFolder("repo");
        oldSecurityTree(root);

        // Converts the tree under root in place; the repository opened below reads the new layout.
        ConvertSecurityAndPlaantMetadata.main(new String[] {root.getPath()});

        // The old tree is kept as .security-old with its annotation files untouched.
        assertTrue(new File(root, ".security-old/users/.annotations/" + SEC + "Password/alice").isFile());
        assertFalse(new File(root, ".security-new").exists());
        // The CVS folder under users is not carried into the converted tree.
        assertFalse(new File(root, ".security/users/CVS").exists());

        // The session only opens if the converted password hash matches "secret".
        RepositoryHandler session = open(root, "alice", "secret");
        try {
            RepositoryAdministrator admin = (RepositoryAdministrator) session.getSecurityAdministrator();
            assertEquals("alice", session.getIdentity().getName());
            assertEquals("admin", admin.getDefaultRole("alice"));
            // The second user's DefaultRole annotation gives guest, which is also the tree's
            // top-level defaultRole.
            assertEquals("guest", admin.getDefaultRole("bob"));
            assertTrue(admin.getIdentityRoles("bob").contains("guest"));
            assertTrue(admin.isAdminRole("admin"));
            assertFalse(admin.isAdminRole("guest"));
            // login checks the hashes made in oldSecurityTree: the second user's own password
            // passes, the first user's password does not.
            assertTrue(admin.login("bob", "pw2"));
            assertFalse(admin.login("bob", "secret"));
            assertTrue(admin.isIdentityEnabled("alice"));
            // IsEnabled true and false carry over per user.
            assertFalse(admin.isIdentityEnabled("bob"));
            assertTrue(admin.isRoleEnabled("admin"));
            // guest has IsEnabled false; admin has no IsEnabled annotation and still reads as
            // enabled.
            assertFalse(admin.isRoleEnabled("guest"));
            Properties info = admin.getIdentityProperties("alice");
            assertEquals("Alice A.", info.getProperty("fullName"));
            assertEquals("alice@example.org", info.getProperty("mail"));
            // any other user annotation goes, as raw text, to the plaant metadata namespace
            assertEquals("+385 1 555", admin.getIdentityProperty("alice", "com.ixnovia.plaant.metadata", "phone"));
            // Security annotations are not copied into the metadata namespace, so Password is
            // absent there.
            assertNull(admin.getIdentityProperty("alice", "com.ixnovia.plaant.metadata", SEC + "Password"));
        } finally {
            session.close();
        }
        // A wrong password already fails when the session is created, with the project's
        // SecurityException.
        try {
            open(root, "alice", "wrong").close();
            fail("a wrong password was accepted");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void usageAndFailures() throws Exception {
        // System.out is swapped for a buffer to catch the usage line, and restored in finally even
        // if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            ConvertSecurityAndPlaantMetadata.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // With no arguments, main prints its usage line and returns instead of throwing.
        assertEquals("arg: repository_root_path", buf.toString().trim());

        // no .security folder: the copy step fails and names the folder it could not list
        File empty = tmp.newFolder("empty");
        try {
            // Only the ConvertSecurity step runs here. Its copy step wraps the DirectoryBrowser
            // failure, whose message is the path it could not list.
            ConvertSecurity.main(new String[] {empty.getPath()});
            fail("a missing .security was converted");
        } catch (ConvertSecurity.CannotCopyStructure e) {
            assertTrue(e.getCause() instanceof DirectoryBrowser.CannotListDirectory);
            assertEquals(new File(empty, ".security").getPath(), e.getCause().getMessage());
        }

        // an annotation that is not marshalled data stops the users step; the old tree is kept
        File root = tmp.newFolder("bad");
        File sec = oldSecurityTree(root);
        // Replaces one marshalled DefaultRole value with plain text, so reading that file fails
        // during the users step.
        write(new File(sec, "users/.annotations/" + SEC + "DefaultRole/bob"), "not xml");
        try {
            ConvertSecurity.main(new String[] {root.getPath()});
            fail("bad marshalled data was converted");
        } catch (ConvertSecurity.CannotBrowseUsersAnnotations e) {
            assertTrue(e.getCause() instanceof AbstractConv.InvalidMarshalledDataInSource);
            // After the failure the old .security folder is still in place, and the roles' config
            // annotation under .security-new was not written.
            assertTrue(new File(root, ".security/users/bob").isDirectory());
            assertFalse(new File(root, ".security-new/roles/.annotations/com.ixnovia.security.config").exists());
        }
    }

    /**
     * Security is forced on, so the user and password are checked when the session is created.
     */
    private static RepositoryHandler open(File root, String user, String password) throws Exception {
        Properties p = new Properties();
        p.setProperty("com.ixnovia.repository.classname", LocalRepositoryHandler.class.getName());
        p.setProperty(LocalRepositoryHandler.MOUNTING_POINT_KEY, root.getAbsolutePath());
        p.setProperty(LocalRepositoryHandler.FORCE_SECURITY_KEY, "true");
        p.setProperty(RepositoryHandler.REPOSITORY_USER_KEY, user);
        p.setProperty(RepositoryHandler.REPOSITORY_PASSWORD_KEY, password);
        return new PropertiesLinkHandler(p).createSession(null, null);
    }

    /**
     * The layout before the conversion: one marshalled value per annotation file, at
     * &lt;folder&gt;/.annotations/&lt;namespace&gt;/&lt;name&gt;.
     */
    private static File oldSecurityTree(File root) throws Exception {
        // The .cvsdummy files give each role and user a folder; users/CVS/Entries makes a CVS
        // folder for the converter to leave behind.
        File sec = new File(root, ".security");
        write(new File(sec, "defaultRole"), "guest");
        write(new File(sec, "roles/admin/.cvsdummy"), "x");
        write(new File(sec, "roles/guest/.cvsdummy"), "x");
        write(new File(sec, "users/alice/.cvsdummy"), "x");
        write(new File(sec, "users/bob/.cvsdummy"), "x");
        write(new File(sec, "users/CVS/Entries"), "");

        // Under .annotations each namespace is a folder, and each file inside is named after the
        // user or role it applies to.
        File users = new File(sec, "users/.annotations");
        marshall(new File(users, SEC + "Password/alice"), MarshallingUtils.newByteArrayObject(SecurityUtils.hash("secret")));
        marshall(new File(users, SEC + "Password/bob"), MarshallingUtils.newByteArrayObject(SecurityUtils.hash("pw2")));
        marshall(new File(users, SEC + "DefaultRole/alice"), MarshallingUtils.newStringObject("admin"));
        marshall(new File(users, SEC + "DefaultRole/bob"), MarshallingUtils.newStringObject("guest"));
        marshall(new File(users, SEC + "IsEnabled/alice"), MarshallingUtils.getTrue());
        marshall(new File(users, SEC + "IsEnabled/bob"), MarshallingUtils.getFalse());
        Properties info = new Properties();
        info.setProperty("fullName", "Alice A.");
        info.setProperty("mail", "alice@example.org");
        marshall(new File(users, SEC + "Properties/alice"), MarshallingUtils.newDataObject(info));
        // Outside the security namespaces this value is plain text, not marshalled, and comes back
        // unchanged from the metadata namespace.
        write(new File(users, "phone/alice"), "+385 1 555");

        File roles = new File(sec, "roles/.annotations");
        marshall(new File(roles, SEC + "IsAdmin/admin"), MarshallingUtils.getTrue());
        marshall(new File(roles, SEC + "IsAdmin/guest"), MarshallingUtils.getFalse());
        marshall(new File(roles, SEC + "IsEnabled/guest"), MarshallingUtils.getFalse());
        return sec;
    }

    /**
     * Creates missing parent folders, writes the marshalled value as UTF-8, and closes the stream
     * even if marshalling fails.
     */
    private static void marshall(File f, Object value) throws Exception {
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f);
        try {
            MarshallingUtils.marshallToStream(value, os, "UTF-8");
        } finally {
            os.close();
        }
    }

    /**
     * Same as marshall, but writes raw UTF-8 text, for values that must not be marshalled.
     */
    private static void write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        OutputStream os = new FileOutputStream(f);
        try {
            os.write(text.getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }
}
